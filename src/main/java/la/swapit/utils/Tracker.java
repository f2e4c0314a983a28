/*
 * Sends app analytics through one lazily created shared instance, turning each user action into a
 * named event with string attributes. Most public methods build a map and hand it to trackEvent,
 * which forwards the same name and map to both Flurry and Countly, so the two backends receive
 * identical data. Sign-up, login, item view and search also send a typed Crashlytics Answers
 * event, while the cart, checkout and purchase methods send only Answers events. No state is kept
 * between calls apart from the singleton itself, so the methods can be called in any order.
 */
package la.swapit.utils;

import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.flurry.android.FlurryAgent;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import la.swapit.App;
import la.swapit.model.Location2;
import la.swapit.model.Post;
import la.swapit.billing.BillingManager;
import la.swapit.billing.Product;

public class Tracker {
    /**
     * Set on the first getInstance call and returned by every later call; the class has no other
     * fields.
     */
    private static Tracker instance;

    public static Tracker getInstance(){
        if (instance==null){
            instance = new Tracker();
        }
        return instance;
    }

    /**
     * A null map logs the event by name alone in both libraries; the trailing 1 is the count
     * Countly records for that event.
     */
    private void trackEvent(String name, Map<String, String> data){
        // Every event goes to Flurry and to the second analytics library
        if (data != null) {
            FlurryAgent.logEvent(name, data);
            ly.count.android.sdk.Countly.sharedInstance().recordEvent(name, data, 1);
        } else {
            FlurryAgent.logEvent(name);
            ly.count.android.sdk.Countly.sharedInstance().recordEvent(name, 1);
        }
    }

    /**
     * Log screen view
     */
    public void logScreen(String screen) {
        // Every screen shares one event name, so screens are told apart only by the Type
        // attribute.
        HashMap<String, String> map = new HashMap<>();
        map.put("Type", screen);
        trackEvent("Screen started", map);
    }

    /**
     * Reports one outcome twice: a Signup event with a map, then an Answers SignUpEvent. Provider
     * and method are fixed to Google whatever the caller did, and a null userId leaves out the
     * User ID attribute in both.
     */
    public void logSignUp(Long userId, boolean success) {
        Map<String, String> map = new HashMap<>();
        if (userId != null) {
            map.put("User ID", String.valueOf(userId));
        }
        map.put("Provider", "Google");
        map.put("Success", String.valueOf(success));
        trackEvent("Signup", map);

        SignUpEvent event = new SignUpEvent().putMethod("Google").putSuccess(success);
        if (userId != null) {
            event.putCustomAttribute("User ID", String.valueOf(userId));
        }
        Answers.getInstance().logSignUp(event);
    }

    /**
     * Mirrors logSignUp, reporting under Login and through an Answers LoginEvent instead.
     */
    public void logLogin(Long userId, boolean success) {
        Map<String, String> map = new HashMap<>();
        if (userId != null) {
            map.put("User ID", String.valueOf(userId));
        }
        map.put("Provider", "Google");
        map.put("Success", String.valueOf(success));
        trackEvent("Login", map);

        LoginEvent event = new LoginEvent().putMethod("Google").putSuccess(success);
        if (userId != null) {
            event.putCustomAttribute("User ID", String.valueOf(userId));
        }
        Answers.getInstance().logLogin(event);
    }

    public void logStartupDialog(String startupDialog){
        // Passing null stats keeps the label to the bare dialog name.
        logStartupDialogShown(startupDialog, null);
    }

    public void logStartupDialogShown(String startupDialog, String stats){
        // The label gains a suffix only when stats is present, e.g. dialog STATS with stats X
        // gives "STATS - X", so Action becomes "STATS - X shown".
        String type = startupDialog + (stats == null ? "" : (" - " + stats));
        Map<String, String> map = new HashMap<>();
        map.put("Action", type + " shown");
        map.put("Shown", type);
        // STATS adds its extra attribute only when stats is non-null; the two follow dialogs share
        // one key whose value names the network, and any other dialog gets just Action and Shown.
        if ("STATS".equals(startupDialog) && stats != null){
            map.put("Stats Shown", stats);
        } else if ("FOLLOW_INSTAGRAM".equals(startupDialog)){
            map.put("Follow Swapit Shown", "Instagram");
        } else if ("LIKE_FACEBOOK".equals(startupDialog)){
            map.put("Follow Swapit Shown", "Facebook");
        }
        trackEvent("Startup Dialog", map);
    }

    public void logStartupDialogClicked(String startupDialog, String stats, String buttonName){
        // Same label rule as logStartupDialogShown and the same event name, told apart by the
        // Clicked keys; e.g. STATS with null stats and button OK gives Action "STATS button OK
        // pressed".
        String type = startupDialog + (stats == null ? "" : (" - " + stats));
        Map<String, String> map = new HashMap<>();
        map.put("Action", type + " button " + buttonName + " pressed");
        map.put("Clicked", type + " button " + buttonName);
        if ("STATS".equals(startupDialog) && stats != null){
            map.put("Stats Clicked", stats);
        } else if ("FOLLOW_INSTAGRAM".equals(startupDialog)){
            map.put("Follow Swapit Clicked", "Instagram");
        } else if ("LIKE_FACEBOOK".equals(startupDialog)){
            map.put("Follow Swapit Clicked", "Facebook");
        }
        trackEvent("Startup Dialog", map);
    }

    public void logUpdateDialog(String result, String dialog, Integer version) {
        Map<String, String> map = new HashMap<>();
        // The dialog name itself is the key, so each dialog appears as its own attribute holding
        // the result.
        map.put(dialog, result);
        if (version != null) {
            // Records the move from the current version code to the offered one, e.g. current 40
            // and version 42 give "40 -> 42"; a null version omits the attribute.
            map.put("Version", AppUtils.getVersionCode() + " -> " + version);
        }
        trackEvent("Update Dialog", map);
    }

    public void logDialog(String dialog, String action, String extra) {
        Map<String, String> map = new HashMap<>();
        // The pair is stored in both directions, e.g. dialog D, action A, extra E give {D: A, A:
        // "D - E"}; if action equals dialog the second put overwrites the first.
        map.put(dialog, action);
        String extraDetails = extra != null ? (" - " + extra) : "";
        map.put(action, dialog + extraDetails);
        trackEvent("Dialog", map);
    }

    public void logLinkOpened(String link) {
        Map<String, String> map = new HashMap<>();
        map.put("Target", link);
        trackEvent("Link opened", map);
    }

    public void logReviewClicked(String store, String source) {
        Map<String, String> map = new HashMap<>();
        map.put("Store", store);
        map.put("Source", source);
        trackEvent("Write a Review clicked", map);
    }

    public void logPremiumFeatureAcquired(String itemId, String itemDescription, String itemRemoteId, String imageUrl,
                                          App.ItemCategory category, double price, String premiumAppType, String locationAttributes){
        HashMap<String, String> map = new HashMap<>();
        map.put("Name", itemId);
        map.put("Seller's Name", itemDescription);
        map.put("Seller's Email", itemRemoteId);
        map.put("Number of InvitationIds", imageUrl);
        // category must be non-null because name() is called on it.
        map.put("Item Category", category.name());
        // Math.round rounds half up to a whole number, so 4.5 is sent as "5".
        map.put("Item Price", String.valueOf(Math.round(price)));
        map.put("Item Language", premiumAppType);
        map.put("Item Name", locationAttributes);
        trackEvent("Premium Feature Acquired", map);
    }

    public void logItemCreated(Post item, int photosNumber) {
        Map<String, String> map = new HashMap<>();
        map.put("Number of photos", String.valueOf(photosNumber));
        map.put("Category", item.getCategory());
        // Price is sent rounded to a whole number, e.g. 19.6 becomes "20".
        map.put("Price", String.valueOf(Math.round(item.getPrice().doubleValue())));
        // Each premium flag is false when the feature list is null, otherwise true only if the
        // list holds that promotion's enum name.
        map.put("Premium highlight", String.valueOf(item.getPremiumFeatures() != null && (item.getPremiumFeatures().contains(App.PromotionType.HIGHLIGHT.name()))));
        map.put("Premium feature", String.valueOf(item.getPremiumFeatures() != null && (item.getPremiumFeatures().contains(App.PromotionType.FEATURED.name()))));
        String locations = "";
        // Each location appends "type:context; ", so two locations give "A:x; B:y; " with a
        // trailing separator, and an empty list sends an empty string.
        for (Location2 location : item.getLocations()) {
            locations += location.getType() + ":" + location.getContext() + "; ";
        }
        map.put("Locations", locations);
        trackEvent("Item created", map);
    }

    public void logItemChanged(String changedAttributes, String locationAttributes) {
        Map<String, String> map = new HashMap<>();
        map.put("Attributes to", changedAttributes);
        map.put("Location", locationAttributes);
        trackEvent("Item changed", map);
    }

    public void logItemDeleted(String locationAttributes) {
        Map<String, String> map = new HashMap<>();
        map.put("Location", locationAttributes);
        trackEvent("Item deleted", map);
    }

    public void logInterestedClicked(String interested) {
        Map<String, String> map = new HashMap<>();
        map.put("Type", interested);
        trackEvent("Interested clicked", map);
    }

    public void logPostRequestClicked(String request) {
        Map<String, String> map = new HashMap<>();
        map.put("Type", request);
        trackEvent("Post Detail: Request clicked", map);
    }

    public void logItemShared(String location, String app, boolean error) {
        Map<String, String> map = new HashMap<>();
        map.put("Location", location);
        // The flag picks the key, so a failed share sends the app under Error and no Target
        // attribute.
        map.put(error ? "Error" : "Target", app);
        trackEvent("Item shared", map);
    }

    /**
     * Log item action by visitors
     */
    public void logItemVisitorAction(String item, String action) {
        Map<String, String> map = new HashMap<>();
        // The item string is used as the key, giving each item its own attribute.
        map.put(item, action);
        trackEvent("Item visitor action", map);
    }

    public void logItemViewed(Post item) {
        Map<String, String> map = new HashMap<>();
        map.put("Name", item.getTitle());
        map.put("Id", String.valueOf(item.getId()));
        // The amount is rounded and prefixed with the symbol CurrencyLocale returns for the item's
        // currency code, e.g. 12.6 is sent as the symbol followed by 13.
        map.put("Price", CurrencyLocale.getCurrencySymbol(item.getCurrencyCode()) + String.valueOf(Math.round(item.getPrice().doubleValue())));
        map.put("Category", item.getCategory());
        // Null image or feature lists count as 0 rather than being left out.
        map.put("Photos", String.valueOf(item.getOriginalImageUrls() != null ? item.getOriginalImageUrls().size() : 0));
        map.put("Premium", String.valueOf(item.getPremiumFeatures() != null ? item.getPremiumFeatures().size() : 0));
        map.put("Premium highlight", String.valueOf(item.getPremiumFeatures() != null && (item.getPremiumFeatures().contains(App.PromotionType.HIGHLIGHT.name()))));
        map.put("Premium feature", String.valueOf(item.getPremiumFeatures() != null && (item.getPremiumFeatures().contains(App.PromotionType.FEATURED.name()))));
        trackEvent("Post Detail: Item Viewed", map);

        // The Answers view carries the location count, not the locations themselves.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName(item.getTitle())
                .putContentType(item.getCategory())
                .putContentId(String.valueOf(item.getId()))
                .putCustomAttribute("Condition", item.getCondition())
                .putCustomAttribute("Locations", item.getLocations().size()));
    }

    public void logShowPremiumClicked(String location){
        HashMap<String, String> args = new HashMap<>();
        args.put("Location", location);
        // Reflects BillingManager.isPremium at the moment of the click.
        args.put("Subscription Attributes", BillingManager.isPremium() ? "Premium" : "Free");
        trackEvent("Show Premium clicked", args);
    }

    /**
     * Track profile picture upload result
     */
    public void logProfilePictureUpload(String stage, Integer errorCode) {
        Map<String, String> map = new HashMap<>();
        // A null errorCode means success; e.g. stage S with code 3 gives Result "S Error" and
        // Error "S error code: 3".
        if (errorCode == null) {
            map.put("Result", stage + " Success");
        } else {
            map.put("Result", stage + " Error");
            map.put("Error", stage + " error code: " + errorCode);
        }
        trackEvent("Profile Picture Upload", map);
    }

    /**
     * Track snippet clicked
     */
    public void logSnippetClicked(String content) {
        Map<String, String> map = new HashMap<>();
        map.put("Content", content);
        trackEvent("Snippet clicked", map);
    }

    public void logChatMessageSent(String response) {
        Map<String, String> map = new HashMap<>();
        map.put("Response", response);
        trackEvent("Chat message sent", map);

    }

    public void logInviteFriends(String result, App.InviteType appInviteType) {
        Map<String, String> map = new HashMap<>();
        map.put("Action", result);
        // A null invite type leaves out the Type attribute.
        if (appInviteType != null) {
            map.put("Type", appInviteType.name());
        }
        trackEvent("Invite Friends", map);
    }

    public void logReferral(String referral, boolean error) {
        Map<String, String> map = new HashMap<>();
        // The flag picks the key, so the same referral string lands under Error or Via.
        map.put(error ? "Error" : "Via", referral);
        trackEvent("Referral", map);
    }

    public void logConfirmReferral(String result, App.InviteType type, String errorCode) {
        Map<String, String> map = new HashMap<>();
        map.put("id", result);
        // type must be non-null because name() is called on it.
        map.put("Type", type.name());
        if (errorCode == null) {
            map.put("Result", "Success");
        } else {
            map.put("Result", "Error");
            map.put("Error", errorCode);
        }
        trackEvent("Confirm Referral", map);
    }

    public void logDeferredAppLink(String promoCode, String reference, String target) {
        Map<String, String> map = new HashMap<>();
        // Type is always FACEBOOK; the other three attributes are added only when AppUtils.hasText
        // accepts them.
        map.put("Type", "FACEBOOK");
        if (AppUtils.hasText(promoCode)) {
            map.put("Promo Code", promoCode);
        }
        if (AppUtils.hasText(reference)) {
            map.put("Reference", reference);
        }
        if (AppUtils.hasText(target)) {
            map.put("Target", target);
        }
        trackEvent("Deferred App Link", map);

    }

    public void logSwapitAlert(String keyword, boolean followed) {
        Map<String, String> map = new HashMap<>();
        // Following or unfollowing decides the key, with the keyword as its value.
        map.put(followed ? "Added" : "Removed", keyword);
        trackEvent("Swapit Alert", map);

    }

    public void logSearch(String term) {
        Map<String, String> map = new HashMap<>();
        map.put("Term", term);
        trackEvent("Search", map);

        // The term is also sent to Answers as a search query.
        Answers.getInstance().logSearch(new SearchEvent().putQuery(term));
    }

    public void logNotification(String notification) {
        Map<String, String> map = new HashMap<>();
        map.put("Event", notification);
        trackEvent("Notification", map);
    }

    public void logFollowAction(String action, String location) {
        Map<String, String> map = new HashMap<>();
        map.put("Location", location);
        map.put("Action", action);
        trackEvent("Follow action", map);
    }

    public void logTranslation(String language, String location, String error) {
        Map<String, String> map = new HashMap<>();
        map.put("Type", language);
        map.put("To", location);
        // A null error counts as success; otherwise the error text is added next to Event Error.
        if (error == null) {
            map.put("Event", "Success");
        } else {
            map.put("Event", "Error");
            map.put("Error", error);
        }
        trackEvent("Translation", map);
    }

    public void logLocationUpdated(String type, String context) {
        HashMap<String, String> params = new HashMap<>();
        // Type and context are joined into a single value, e.g. A and x give "A:x".
        params.put("Type : Context", type + ":" + context);
        trackEvent("Location updated", params);
    }

    public void logQuickFilterSelection(String selection) {
        Map<String, String> map = new HashMap<>();
        map.put("Selection", selection);
        trackEvent("Quick Filter Selection", map);
    }

    public void logPurchaseWorkflow(String eventName, String details, String error) {
        Map<String, String> map = new HashMap<>();
        map.put("Event", eventName);
        // Details and Error are each optional and left out when null, so a bare event carries only
        // its name.
        if (details != null) {
            map.put("Details", details);
        }
        if (error != null) {
            map.put("Error", error);
        }
        trackEvent("Purchase Workflow", map);
    }

    public void logAddToCart(Product p, boolean premiumActive) {
        // Price comes from micros divided by one million, e.g. 2,990,000 gives 2.99, and is 0 when
        // premium is active. Currency.getInstance throws if the product's currency code is not a
        // known ISO 4217 code.
        Answers.getInstance().logAddToCart(new AddToCartEvent()
                .putItemPrice(BigDecimal.valueOf(premiumActive ? 0 : ((double) p.getPriceMicros()) / 1000000))
                .putCurrency(Currency.getInstance(p.getCurrencyCode()))
                .putItemName(p.getName())
                .putItemId(p.getSku())
                .putCustomAttribute("Premium Active", String.valueOf(premiumActive))
        );
    }

    public void logStartCheckout(Product p, boolean premiumActive, String couponCode) {
        // Checkout counts as free when premium is active or any coupon is given, otherwise the
        // micros price in major units; the item count is always 1.
        BigDecimal price = BigDecimal.valueOf((premiumActive || couponCode != null) ? 0 : ((double) p.getPriceMicros()) / 1000000);
        StartCheckoutEvent event = new StartCheckoutEvent()
                .putTotalPrice(price)
                .putCurrency(Currency.getInstance(p.getCurrencyCode()))
                .putItemCount(1)
                .putCustomAttribute("Premium Active", String.valueOf(premiumActive));
        // The coupon code is attached only when present, matching the zero price chosen above.
        if (couponCode != null) {
            event.putCustomAttribute("Coupon Code", couponCode);
        }
        Answers.getInstance().logStartCheckout(event);
    }

    public void logPurchase(Product p, boolean success, boolean premiumActive, String couponCode) {
        // Same price rule as logStartCheckout, so a coupon or active premium reports 0 whatever
        // the real product price.
        BigDecimal price = BigDecimal.valueOf((premiumActive || couponCode != null) ? 0 : ((double) p.getPriceMicros()) / 1000000);
        PurchaseEvent event = new PurchaseEvent()
                .putItemPrice(price)
                .putCurrency(Currency.getInstance(p.getCurrencyCode()))
                .putItemName(p.getName())
                .putItemId(p.getSku())
                .putSuccess(success)
                .putCustomAttribute("Premium Active", String.valueOf(premiumActive));
        if (couponCode != null) {
            event.putCustomAttribute("Coupon Code", couponCode);
        }
        Answers.getInstance().logPurchase(event);
    }

    public void logEndpointCall(String call, Integer httpStatusCode, String statusMessage) {
        Map<String, String> map = new HashMap<>();
        map.put("Response", call);
        // Error is added when either part is present, and a missing part prints as null, e.g. 404
        // with no message gives "404: null".
        if (httpStatusCode != null || statusMessage != null) {
            map.put("Error", httpStatusCode + ": " + statusMessage);
        }
        trackEvent("Endpoint call", map);
    }

    public void logImageUpload(String action, Integer httpStatusCode, String statusMessage) {
        Map<String, String> map = new HashMap<>();
        map.put("Response", action);
        // Same Error rule as logEndpointCall, e.g. a message with no status code gives "null:
        // message".
        if (httpStatusCode != null || statusMessage != null) {
            map.put("Error", httpStatusCode + ": " + statusMessage);
        }
        trackEvent("Image upload", map);
    }

    public void logSubscribeSuccess(String s, String email, String countryCode) {
        Map<String, String> map = new HashMap<>();
        map.put("Result", s);
        // Email and country code are optional and left out when null; Result is always put.
        if (email != null) {
            map.put("Email", email);
        }
        if (countryCode != null) {
            map.put("CountryCode", countryCode);
        }
        trackEvent("Subscribe Success", map);
    }

    public void logSubscribeError(String code, String name, String json) {
        Map<String, String> map = new HashMap<>();
        // Code and name are put even when null; only the JSON payload is skipped when absent.
        map.put("Code", code);
        map.put("Name", name);
        if (json != null) {
            map.put("Json", json);
        }
        trackEvent("Subscribe Error", map);
    }

    private void logEvent(String activityName) {
        trackEvent(activityName, null);
    }
}
