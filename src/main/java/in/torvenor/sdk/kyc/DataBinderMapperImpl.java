/*
 * Maps this module's four data-binding layouts to their generated binding classes. The static
 * layoutCodes table turns layout resource ids into codes 1 to 4. getDataBinder picks a binding by
 * code and checks the view's root tag before constructing it, and getLayoutId maps the other way,
 * from tag to layout id. collectDependencies adds the base-adapters mapper and the gateway mapper
 * so their layouts resolve too.
 */
package in.torvenor.sdk.kyc;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import resources.R.layout;

import java.util.ArrayList;
import java.util.List;

import kycbindings.AadhaarScreenBinding;
import kycbindings.OfflineKycFragmentBinding;
import kycbindings.OtpScreenBinding;
import kycbindings.ShareCodeScreenBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> dependencies = new ArrayList<>(2);
        dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        dependencies.add(new in.torvenor.sdk.gateway.DataBinderMapperImpl());
        return dependencies;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View view, int layoutId) {
        // SparseIntArray.get returns 0 for a missing key, so any layout outside this module's
        // table gets code 0 and a null binding.
        int layoutCode = layoutCodes.get(layoutId);
        if (layoutCode <= 0) {
            return null;
        }
        // Without a tag, the view cannot be matched to a layout variant.
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (layoutCode == 1) {
            // Only the exact "_0" tag is accepted. A known layout with any other tag throws
            // instead of returning null. For example, layout.otp_screen maps to code 3, and the
            // tag "layout/otp_screen_0" yields an OtpScreenBinding.
            if ("layout/aadhaar_screen_0".equals(tag)) {
                return new AadhaarScreenBinding(dataBindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for aadhaar_screen is invalid. Received: " + tag);
        }
        if (layoutCode == 2) {
            if ("layout/offline_kyc_fragment_0".equals(tag)) {
                return new OfflineKycFragmentBinding(dataBindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for offline_kyc_fragment is invalid. Received: " + tag);
        }
        if (layoutCode == 3) {
            if ("layout/otp_screen_0".equals(tag)) {
                return new OtpScreenBinding(dataBindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for otp_screen is invalid. Received: " + tag);
        }
        // Codes 1 to 3 have returned or thrown above, so only 4 is handled below.
        if (layoutCode != 4) {
            return null;
        }
        if ("layout/share_code_screen_0".equals(tag)) {
            return new ShareCodeScreenBinding(dataBindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for share_code_screen is invalid. Received: " + tag);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View[] views, int layoutId) {
        // No layout of this module has a merge root, so none binds from several views.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // String.valueOf turns a null tag into "null", which matches no case and returns 0 rather
        // than making the switch throw.
        switch (String.valueOf(tag)) {
            case "layout/aadhaar_screen_0": return layout.aadhaar_screen;
            case "layout/offline_kyc_fragment_0": return layout.offline_kyc_fragment;
            case "layout/otp_screen_0": return layout.otp_screen;
            case "layout/share_code_screen_0": return layout.share_code_screen;
            default: return 0;
        }
    }

    @Override
    public String convertBrIdToString(int localId) {
        // No binding variable names are mapped, so every id gives null.
        return null;
    }

    /**
     * These codes must match the ones tested in getDataBinder. A new layout needs an entry here, a
     * branch in getDataBinder and a case in getLayoutId.
     */
    private static final SparseIntArray layoutCodes = new SparseIntArray(4);

    static {
        layoutCodes.put(layout.aadhaar_screen, 1);
        layoutCodes.put(layout.offline_kyc_fragment, 2);
        layoutCodes.put(layout.otp_screen, 3);
        layoutCodes.put(layout.share_code_screen, 4);
    }
}
