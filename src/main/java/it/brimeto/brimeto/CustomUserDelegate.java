package it.brimeto.brimeto;

import org.json.JSONObject;

/**
 * Receives the replies UserController forwards to the current screen.
 */
public interface CustomUserDelegate {
    /**
     * tag tells which request replied; Profile_edit handles 9 and 21.
     */
    void customUserDelegate(JSONObject data, int tag);

    void customUserDelegateError(CustomError error);
}
