package login;

/**
 * The app's launch state, one for the process: -1 until the game activity has been created (a
 * screen opened before it sends the user home), 2 once Rummy has started.
 */
public class LoginState {
    private static LoginState instance;
    private int state = -1;

    public static synchronized LoginState getInstance() {
        if (instance == null) {
            instance = new LoginState();
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
