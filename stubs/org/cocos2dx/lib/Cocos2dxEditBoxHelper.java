// Stand-in for the Cocos2d-x engine's edit box helper: the engine's native edit boxes are not
// rebuilt; closing the keyboard hides the soft input of the engine's activity.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import cclua.AppContext;

public final class Cocos2dxEditBoxHelper {
    private Cocos2dxEditBoxHelper() {
    }

    /** index -1 closes the keyboard of whichever edit box has it. */
    public static void closeKeyboard(int index) {
        AppContext context = AppContext.getContext();
        if (context == null) {
            return;
        }
        context.runOnUiThread(() -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);
        });
    }
}
