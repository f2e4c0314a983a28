/*
 * Turns a chat message's JSON payload into typed data chosen by message type. parse returns a
 * PaymentData for PAYMENT messages. It returns null for blank input, for any other type, or for
 * JSON that fails to parse, so callers must null-check and downcast the result.
 */
package la.swapit.utils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import la.swapit.chat.PostMessageDbAdapter;

public class PaymentActionParser {
    /**
     * Subclasses the parser so parse can return it through the base type.
     */
    public static class PaymentData extends PaymentActionParser {
        public final long paymentId;
        public final String state;
        public final String action;
        public final long price;
        public final String currencyCode;
        public final Set<String> nextActions;

        public PaymentData(String dataString) throws JSONException {
            // Expects the payment fields inside a nested "data" object of the outer JSON.
            this(new JSONObject(dataString).getJSONObject("data"));
        }

        public PaymentData(JSONObject jsonObject) throws JSONException {
            this.paymentId = jsonObject.getLong("payment_id");
            this.state = jsonObject.getString("state");
            this.action = jsonObject.getString("action");
            // Rounds to the nearest whole unit: 12.5 gives 13, 12.49 gives 12.
            this.price = Math.round(jsonObject.getDouble("post_price"));
            this.currencyCode = jsonObject.getString("post_currency_code");
            JSONArray nextActionsJson = jsonObject.getJSONArray("next_actions");
            // A set, so repeated action names in the array collapse to one entry.
            this.nextActions = new HashSet<>(nextActionsJson.length());
            for (int i = 0; i < nextActionsJson.length(); i++) {
                nextActions.add(nextActionsJson.getString(i));
            }
        }
    }

    public static PaymentActionParser parse(PostMessageDbAdapter.MessageType messageType, String jsonString) {
        PaymentActionParser actionParser = null;
        if (!AppUtils.isBlank(jsonString)) {
            try {
                switch (messageType) {
                    case PAYMENT:
                        actionParser = new PaymentData(jsonString);
                        break;

                    default:
                        break;
                }
            } catch (JSONException e) {
                // malformed payloads yield null
            }
        }
        return actionParser;
    }
}
