package it.brimeto.brimeto;

import org.json.JSONObject;

/**
 * Receives the outcome of an asyncHttpRequest: data (null for an array reply, tag 0) or a KO error.
 */
public interface HttpRequestDelegate {
    /**
     * tag tells apart the requests one delegate may have started.
     */
    void httpResponseData(JSONObject data, int tag);

    void httpResponseMessage(CustomError error);
}
