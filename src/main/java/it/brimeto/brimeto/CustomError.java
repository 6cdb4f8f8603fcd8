/*
 * Collects the error, alert and suggested entries of a failed server reply into lists of
 * code/message items, and guarantees at least one error entry even when the reply has none.
 */
package it.brimeto.brimeto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A KO reply: {"error":[{code,message}],"alert":[...],"suggested":[...]}. Always holds at least one error after parseRequest.
 */
public class CustomError {

    public static class Item {
        public String code;
        public String message;
    }

    public List<Item> error;
    public List<Item> alert;
    public List<Item> suggesteds;

    public CustomError() {
        error = new ArrayList<>();
        alert = new ArrayList<>();
        suggesteds = new ArrayList<>();
    }

    /**
     * Appends to the lists rather than replacing them, so each instance should parse a single
     * reply. When there are no error entries, one is added with an empty code and the reply's msg,
     * or "Error" when msg is missing or empty.
     */
    public void parseRequest(JSONObject reply) {
        read(reply.optJSONArray("error"), error);
        read(reply.optJSONArray("alert"), alert);
        read(reply.optJSONArray("suggested"), suggesteds);
        if (error.isEmpty()) {
            Item item = new Item();
            item.code = "";
            String msg = reply.optString("msg");
            item.message = msg.equals("") ? "Error" : msg;
            error.add(item);
        }
    }

    private static void read(JSONArray array, List<Item> into) {
        // A missing array adds nothing. Entries that are not objects are skipped, and a missing
        // code or message becomes an empty string.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null)
                continue;
            Item item = new Item();
            item.code = o.optString("code");
            item.message = o.optString("message");
            into.add(item);
        }
    }
}
