/*
 * Holds one Google Play product's SKU, title, description, price and currency, either parsed from
 * a SKU details JSON string or set directly, and exposes them through read-only getters.
 */
package la.swapit.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play lists them: its SKU, title and price.
 */
public class Product {
    private String sku;
    private String name;
    private String description;
    private long priceMicros;
    private String currencyCode;

    public Product(String jsonSkuDetails) throws JSONException {
        // Throws JSONException only when the string is not a JSON object; missing keys fall back
        // to the opt defaults, an empty string for text and 0 for the price.
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        name = o.optString("title");
        description = o.optString("description");
        // Price in millionths of the currency unit, so 990000 stands for 0.99.
        priceMicros = o.optLong("price_amount_micros");
        currencyCode = o.optString("price_currency_code");
    }

    Product(String sku, String name, String description, long priceMicros, String currencyCode) {
        this.sku = sku;
        this.name = name;
        this.description = description;
        this.priceMicros = priceMicros;
        this.currencyCode = currencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
