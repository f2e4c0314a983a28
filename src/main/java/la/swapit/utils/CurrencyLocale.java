/*
 * Works out the user's language and local currency on Android, and holds lookup tables for both. A
 * singleton keeps the application context that the static helpers read through the static
 * instance. The constructor fills a shared language-name map on a background thread, and the
 * readers copy or query that map at any time. The currency code is resolved in three steps: a
 * country code from telephony goes through one switch table, and if there is none, the
 * configuration's mobile country code goes through a second switch table. The fallback at each
 * step is "USD". getInstance must run before the helpers that read the context, or they reach a
 * null instance.
 */
package la.swapit.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import la.swapit.App;

/**
 * Every member except the context field is static, so the single instance mainly exists to hold a
 * context for the static helpers. getCurrencySymbol, getCountryCode, getCurrencyCode and
 * getCurrencyForMcc all read the context as instance.context and need getInstance to have been
 * called first.
 */
public class CurrencyLocale {

    /**
     * Caches resource lookups by currency code, such as "EUR" to its symbol string. Only lookups
     * that succeed are stored, so a missing symbol is searched for again on each call.
     */
    private static Map<String, String> symbolCache = new HashMap<>();
    /**
     * Maps two-letter ISO language codes to display names. The map is synchronized because the
     * loader thread writes to it while callers on other threads read it. LinkedHashMap keeps
     * insertion order, but getLanguageCodes sorts its copy anyway, so that order is not what
     * callers see.
     */
    private static Map<String, String> languageNames = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /**
     * Lower-case two-letter country code found by getCountryCode. The empty string means it is not
     * known yet, which makes getCountryCode query telephony again. After a non-blank value is
     * stored, it is reused for the life of the process.
     */
    private static String countryCode = "";
    /**
     * Set once by the first getInstance call. Null until then.
     */
    private static CurrencyLocale instance;
    /**
     * The context passed to the first getInstance call. Later calls pass a context that is
     * ignored.
     */
    private Context context;

    /**
     * Creates the instance lazily on the first call and returns the same one afterwards. Only that
     * first call starts the language-name loader, because the constructor runs once.
     */
    public static CurrencyLocale getInstance(Context context) {
        if (instance == null) {
            instance = new CurrencyLocale(context);
        }
        return instance;
    }

    /**
     * Stores the context and starts filling languageNames right away, so the names begin loading
     * as soon as the singleton exists.
     */
    private CurrencyLocale(Context context) {
        this.context = context;
        loadLanguageNames();
    }

    /**
     * Returns at once. The map fills in the background, so getLanguageCodes and getLanguageName
     * can see an empty or partial map until the thread finishes.
     */
    private void loadLanguageNames() {
        // Runs off the calling thread so that building a Locale for each ISO language does not
        // block the caller, which may be the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locale used only when a language has no name in its own language, to ask for the
                // English name instead.
                Locale inEnglish = new Locale("en");
                for (String l : Locale.getISOLanguages()) {
                    // Keeps two-letter codes only and skips three-letter ones. This matches
                    // parseLanguageCode, which accepts only two-letter prefixes, so every key in
                    // the map is a code that parser can produce.
                    if (l.length() == 2) {
                        Locale loc = new Locale(l);
                        // Asks for the language's name written in that same language. For example,
                        // the German locale is named in German rather than in the device language.
                        String langNative = loc.getDisplayLanguage(loc);
                        //if no native language name, use English
                        if (l.equalsIgnoreCase(langNative)) {
                            langNative = loc.getDisplayLanguage(inEnglish);
                        }
                        // put goes through the synchronized wrapper, so each insert is atomic with
                        // respect to readers. A repeated code would overwrite the earlier entry
                        // with the same value.
                        languageNames.put(l, langNative);
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the app's primary locale from the configuration of App.getInstance(), not from the
     * stored context. On API 24 and later it takes the first entry of the locale list. Earlier
     * versions use the single locale field, which is the only one available there.
     */
    public static Locale currentLocale() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? App.getInstance().getResources().getConfiguration().getLocales().get(0) :
                App.getInstance().getResources().getConfiguration().locale;
    }

    /**
     * Builds a string form of the current locale. On API 21 and later it is a BCP 47 tag with
     * hyphens, such as "en-US". Before that, Locale.toString gives underscores, such as "en_US".
     * parseLanguageCode accepts either separator.
     */
    public static String localeTag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? currentLocale().toLanguageTag() : currentLocale().toString();
    }

    /**
     * Returns the two-letter language of the current locale, or def when it has none. For example,
     * a "pt_BR" locale gives "pt", while a locale whose language is empty or three letters long
     * gives def.
     */
    public static String getLanguageOrDefault(String def) {
        String lang = parseLanguageCode(currentLocale().getLanguage());
        return lang != null ? lang : def;
    }

    /**
     * Takes the text before the first hyphen or underscore and returns it only if it is exactly
     * two characters long, otherwise null. For example, "  zh-Hant_TW " is trimmed and split into
     * "zh", "Hant", "TW", giving "zh". "fil" gives null. "-en" splits into an empty first part and
     * "en", so it also gives null. Blank input gives null before any split. The case of the input
     * is kept, so "EN" stays "EN".
     */
    public static String parseLanguageCode(String lang) {
        if (!AppUtils.isBlank(lang)) {
            // The pattern matches runs of separators, so "en__US" does not leave an empty middle
            // part. A leading separator still leaves an empty first part, which then fails the
            // length check.
            String[] parts = lang.trim().split("[-_]+");
            return parts.length > 0 && parts[0].length() == 2 ? parts[0] : null;
        }
        return null;
    }

    /**
     * Turns locale strings into their language codes, and duplicates collapse because the result
     * is a set. For example, {"en-US", "en_GB", "fr"} gives {"en", "fr"}. An entry that does not
     * parse adds null to the set, so callers may find a null element. A null argument throws when
     * its size is read.
     */
    public static Set<String> toLanguageCodes(Set<String> locales) {
        // The capacity is sized to the input, and the result has at most that many entries because
        // distinct locales can share one language.
        Set<String> languageCodes = new HashSet<>(locales.size());
        for (String locale : locales) {
            languageCodes.add(parseLanguageCode(locale));
        }
        return languageCodes;
    }

    /**
     * Returns a sorted snapshot of the loaded codes. It may be empty or incomplete while the
     * loader thread is still running.
     */
    public static List<String> getLanguageCodes() {
        List<String> langs;
        // A synchronized map's key view must be iterated while holding the map's own lock. Copying
        // inside the lock keeps concurrent puts from breaking the iteration.
        synchronized (languageNames) {
            langs = new ArrayList<>(languageNames.keySet());
        }
        // Sorting happens on the private copy outside the lock, so the loader thread is held up
        // only for the copy.
        Collections.sort(langs);
        return langs;
    }

    /**
     * Looks up the display name after lowercasing with the US locale, so "DE" and "de" find the
     * same entry. Lowercasing with a fixed locale avoids rules that differ by locale, such as the
     * Turkish dotless i. It returns an empty string when the code is unknown or not loaded yet,
     * and a null code throws.
     */
    public static String getLanguageName(String code) {
        String x = code.toLowerCase(Locale.US);
        // containsKey and get are two separate locked calls. This is harmless here because entries
        // are only ever added, never removed.
        return languageNames.containsKey(x) ? languageNames.get(x) : "";
    }

    /**
     * Looks up a string resource named by prefixing the code. For example, "JPY" looks up the
     * string resource "symbol_currency_JPY" in the app's own package. A code with no such resource
     * gives an empty string, and that result is not cached.
     */
    public static String getCurrencySymbol(String currencyCode) {
        // A cache hit returns without touching the resources, and it needs no instance.
        if (symbolCache.containsKey(currencyCode)) return symbolCache.get(currencyCode);
        String symbol;
        try {
            Resources res = instance.context.getResources();
            // getIdentifier returns 0 when no resource has that name. Passing 0 to getString then
            // throws Resources.NotFoundException, which the catch below turns into "".
            int stringRes = res.getIdentifier("symbol_currency_" + currencyCode, "string", instance.context.getPackageName());
            symbol = res.getString(stringRes);
            // Only reached after getString succeeds, so the cache holds only real symbols.
            symbolCache.put(currencyCode, symbol);
        } catch (Resources.NotFoundException | IndexOutOfBoundsException e) {
            symbol = "";
        }
        return symbol;
    }

    /**
     * Resolves the country code once and caches it in countryCode. It tries the network country
     * first, then the SIM country, and accepts only two-character values, lowercased. For example,
     * a SIM reporting "GB" stores and returns "gb". If neither source gives a usable value,
     * countryCode stays "", and the next call tries again.
     */
    public static String getCountryCode() {
        // A cached non-blank value skips the telephony queries entirely.
        if (AppUtils.isBlank(countryCode)) {
            try {
                TelephonyManager tm = (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
                // On CDMA phones the network-reported country is skipped and only the SIM country
                // is used. Other phone types try the network value first.
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCountry = tm.getNetworkCountryIso();
                    // The length check rejects empty or malformed values, so only a two-character
                    // code is ever cached.
                    if (networkCountry != null && networkCountry.length() == 2) {
                        // Stored in lower case using a fixed locale. getCurrencyForCountry
                        // upper-cases it again before matching.
                        countryCode = networkCountry.toLowerCase(Locale.US);
                        return countryCode;
                    }
                }

                // Reached when the phone is CDMA or when the network value was missing or not two
                // characters long.
                String simCountry = tm.getSimCountryIso();
                if (simCountry != null && simCountry.length() == 2) {
                    countryCode = simCountry.toLowerCase(Locale.US);
                    return countryCode;
                }
            } catch (Exception ignored) {
            }
        }
        return countryCode;
    }

    /**
     * Picks a currency in order: from the country code if one is known, otherwise from the
     * configuration's mobile country code when it is above zero, otherwise "USD". For example, a
     * SIM country "fr" gives "EUR" from the first table. With no telephony country and an mcc of
     * 440, the second table gives "JPY". With neither, the result is "USD". The mcc branch reads
     * instance.context outside any try, so getInstance must have run.
     */
    public static String getCurrencyCode() {
        return AppUtils.hasText(getCountryCode()) ? getCurrencyForCountry() :
                instance.context.getResources().getConfiguration().mcc > 0 ?
                        getCurrencyForMcc() : "USD"; //default USD
    }

    /**
     * Maps the cached country code to a three-letter currency code through a fixed table. It never
     * returns null: an empty code or any code missing from the table falls through to "USD". It
     * calls getCountryCode again, which is cheap once a value is cached.
     */
    public static String getCurrencyForCountry() {
        String currencyCode;
        // getCountryCode stores lower case, while the case labels are upper case. Upper-casing
        // with a fixed locale makes "ca" match "CA".
        switch (getCountryCode().toUpperCase(Locale.US)) {
            // Each label is an upper-case two-letter country code, and each branch assigns exactly
            // one currency before break. A new country needs its own case with a break, or it
            // would fall into the next assignment.
            case "CA":
                currencyCode = "CAD";
                break;
            case "US":
                currencyCode = "USD";
                break;
            case "AF":
                currencyCode = "USD";
                break;
            case "AX":
                currencyCode = "EUR";
                break;
            case "AL":
                currencyCode = "ALL";
                break;
            case "DZ":
                currencyCode = "DZD";
                break;
            case "AS":
                currencyCode = "USD";
                break;
            case "AD":
                currencyCode = "EUR";
                break;
            case "AO":
                currencyCode = "USD";
                break;
            case "AI":
                currencyCode = "XCD";
                break;
            case "AQ":
                currencyCode = "USD";
                break;
            case "AG":
                currencyCode = "XCD";
                break;
            case "AR":
                currencyCode = "ARS";
                break;
            case "AM":
                currencyCode = "USD";
                break;
            case "AW":
                currencyCode = "AWG";
                break;
            case "AU":
                currencyCode = "AUD";
                break;
            case "AT":
                currencyCode = "EUR";
                break;
            case "AZ":
                currencyCode = "AZN";
                break;
            case "BS":
                currencyCode = "BSD";
                break;
            case "BH":
                currencyCode = "BHD";
                break;
            case "BD":
                currencyCode = "BDT";
                break;
            case "BB":
                currencyCode = "BBD";
                break;
            case "BY":
                currencyCode = "BYR";
                break;
            case "BE":
                currencyCode = "EUR";
                break;
            case "BZ":
                currencyCode = "BZD";
                break;
            // Several countries share one multi-country code. BJ, BF, CI, GW, ML, NE, SN and TG
            // all give "XOF", and CM, CF, TD, CG, GQ and GA all give "XAF".
            case "BJ":
                currencyCode = "XOF";
                break;
            case "BM":
                currencyCode = "BMD";
                break;
            case "BT":
                currencyCode = "BTN";
                break;
            case "BO":
                currencyCode = "BOB";
                break;
            case "BQ":
                currencyCode = "USD";
                break;
            case "BA":
                currencyCode = "USD";
                break;
            case "BW":
                currencyCode = "BWP";
                break;
            case "BV":
                currencyCode = "NOK";
                break;
            case "BR":
                currencyCode = "BRL";
                break;
            // Codes with no currency of their own in this table reuse another country's currency.
            // For example, IO gives "GBP", BV and SJ give "NOK", and CX, CC and HM give "AUD".
            case "IO":
                currencyCode = "GBP";
                break;
            case "BN":
                currencyCode = "BND";
                break;
            case "BG":
                currencyCode = "BGN";
                break;
            case "BF":
                currencyCode = "XOF";
                break;
            case "BI":
                currencyCode = "BIF";
                break;
            case "KH":
                currencyCode = "KHR";
                break;
            case "CM":
                currencyCode = "XAF";
                break;
            case "CV":
                currencyCode = "CVE";
                break;
            case "KY":
                currencyCode = "KYD";
                break;
            case "CF":
                currencyCode = "XAF";
                break;
            case "TD":
                currencyCode = "XAF";
                break;
            case "CL":
                currencyCode = "CLP";
                break;
            case "CN":
                currencyCode = "CNY";
                break;
            case "CX":
                currencyCode = "AUD";
                break;
            case "CC":
                currencyCode = "AUD";
                break;
            case "CO":
                currencyCode = "COP";
                break;
            case "KM":
                currencyCode = "KMF";
                break;
            case "CG":
                currencyCode = "XAF";
                break;
            case "CR":
                currencyCode = "CRC";
                break;
            case "CU":
                currencyCode = "CUP";
                break;
            case "CK":
                currencyCode = "NZD";
                break;
            case "CW":
                currencyCode = "USD";
                break;
            case "CY":
                currencyCode = "EUR";
                break;
            case "CZ":
                currencyCode = "CZK";
                break;
            case "CD":
                currencyCode = "USD";
                break;
            case "DK":
                currencyCode = "DKK";
                break;
            case "DJ":
                currencyCode = "DJF";
                break;
            case "DM":
                currencyCode = "XCD";
                break;
            case "DO":
                currencyCode = "DOP";
                break;
            case "TL":
                currencyCode = "USD";
                break;
            case "EC":
                currencyCode = "USD";
                break;
            case "EG":
                currencyCode = "EGP";
                break;
            case "SV":
                currencyCode = "USD";
                break;
            case "GQ":
                currencyCode = "XAF";
                break;
            case "ER":
                currencyCode = "ERN";
                break;
            case "EE":
                currencyCode = "EUR";
                break;
            case "ET":
                currencyCode = "ETB";
                break;
            // FO and GL share "DKK" with DK, and the French entries FR, GF, GP, MQ, RE, PM, BL, MF
            // and TF all give "EUR".
            case "FK":
                currencyCode = "FKP";
                break;
            case "FO":
                currencyCode = "DKK";
                break;
            case "FJ":
                currencyCode = "FJD";
                break;
            case "FI":
                currencyCode = "EUR";
                break;
            case "FR":
                currencyCode = "EUR";
                break;
            case "GF":
                currencyCode = "EUR";
                break;
            case "PF":
                currencyCode = "XPF";
                break;
            case "TF":
                currencyCode = "EUR";
                break;
            case "GA":
                currencyCode = "XAF";
                break;
            case "GM":
                currencyCode = "GMD";
                break;
            case "GE":
                currencyCode = "USD";
                break;
            case "DE":
                currencyCode = "EUR";
                break;
            case "GH":
                currencyCode = "GHS";
                break;
            case "GI":
                currencyCode = "GIP";
                break;
            case "GR":
                currencyCode = "EUR";
                break;
            case "GL":
                currencyCode = "DKK";
                break;
            // The Caribbean codes AI, AG, DM, GD, MS, KN, LC and VC all give "XCD".
            case "GD":
                currencyCode = "XCD";
                break;
            case "GP":
                currencyCode = "EUR";
                break;
            case "GU":
                currencyCode = "USD";
                break;
            case "GT":
                currencyCode = "GTQ";
                break;
            case "GG":
                currencyCode = "GBP";
                break;
            case "GN":
                currencyCode = "GNF";
                break;
            case "GW":
                currencyCode = "XOF";
                break;
            case "GY":
                currencyCode = "GYD";
                break;
            case "GS":
                currencyCode = "GBP";
                break;
            case "HT":
                currencyCode = "HTG";
                break;
            case "HM":
                currencyCode = "AUD";
                break;
            case "HN":
                currencyCode = "HNL";
                break;
            case "HK":
                currencyCode = "HKD";
                break;
            case "HR":
                currencyCode = "HRK";
                break;
            case "HU":
                currencyCode = "HUF";
                break;
            case "IS":
                currencyCode = "ISK";
                break;
            case "IN":
                currencyCode = "INR";
                break;
            case "ID":
                currencyCode = "IDR";
                break;
            case "IR":
                currencyCode = "IRR";
                break;
            case "IQ":
                currencyCode = "IQD";
                break;
            case "IE":
                currencyCode = "EUR";
                break;
            case "IM":
                currencyCode = "GBP";
                break;
            case "IL":
                currencyCode = "ILS";
                break;
            case "IT":
                currencyCode = "EUR";
                break;
            case "CI":
                currencyCode = "XOF";
                break;
            case "JM":
                currencyCode = "JMD";
                break;
            case "JP":
                currencyCode = "JPY";
                break;
            case "JE":
                currencyCode = "GBP";
                break;
            case "JO":
                currencyCode = "JOD";
                break;
            case "KZ":
                currencyCode = "KZT";
                break;
            case "KE":
                currencyCode = "KES";
                break;
            case "KI":
                currencyCode = "AUD";
                break;
            case "KP":
                currencyCode = "KPW";
                break;
            case "KR":
                currencyCode = "KRW";
                break;
            case "KW":
                currencyCode = "KWD";
                break;
            case "KG":
                currencyCode = "USD";
                break;
            case "LA":
                currencyCode = "LAK";
                break;
            case "LV":
                currencyCode = "LVL";
                break;
            case "LB":
                currencyCode = "LBP";
                break;
            case "LS":
                currencyCode = "LSL";
                break;
            case "LR":
                currencyCode = "LRD";
                break;
            case "LY":
                currencyCode = "LYD";
                break;
            case "LI":
                currencyCode = "CHF";
                break;
            case "LT":
                currencyCode = "LTL";
                break;
            case "LU":
                currencyCode = "EUR";
                break;
            case "MO":
                currencyCode = "MOP";
                break;
            case "MK":
                currencyCode = "MKD";
                break;
            case "MG":
                currencyCode = "MGA";
                break;
            case "MW":
                currencyCode = "MWK";
                break;
            case "MY":
                currencyCode = "MYR";
                break;
            case "MV":
                currencyCode = "MVR";
                break;
            case "ML":
                currencyCode = "XOF";
                break;
            case "MT":
                currencyCode = "EUR";
                break;
            case "MH":
                currencyCode = "USD";
                break;
            case "MQ":
                currencyCode = "EUR";
                break;
            case "MR":
                currencyCode = "MRO";
                break;
            case "MU":
                currencyCode = "MUR";
                break;
            // YT gives "KMF", the same value as KM. The mcc table instead sends 647 to "EUR".
            case "YT":
                currencyCode = "KMF";
                break;
            case "MX":
                currencyCode = "MXN";
                break;
            case "FM":
                currencyCode = "USD";
                break;
            case "MD":
                currencyCode = "MDL";
                break;
            case "MC":
                currencyCode = "EUR";
                break;
            case "MN":
                currencyCode = "MNT";
                break;
            case "ME":
                currencyCode = "EUR";
                break;
            case "MS":
                currencyCode = "XCD";
                break;
            case "MA":
                currencyCode = "MAD";
                break;
            case "EH":
                currencyCode = "MAD";
                break;
            case "MZ":
                currencyCode = "USD";
                break;
            case "MM":
                currencyCode = "MMK";
                break;
            case "NA":
                currencyCode = "NAD";
                break;
            case "NR":
                currencyCode = "AUD";
                break;
            case "NP":
                currencyCode = "NPR";
                break;
            // The table also matches AN, which gives "EUR", alongside NL. Lookups for the same
            // device can differ between this table and the mcc table, because they are kept
            // separately.
            case "AN":
                currencyCode = "EUR";
                break;
            case "NL":
                currencyCode = "EUR";
                break;
            case "NC":
                currencyCode = "XPF";
                break;
            case "NZ":
                currencyCode = "NZD";
                break;
            case "UM":
                currencyCode = "USD";
                break;
            case "NI":
                currencyCode = "NIO";
                break;
            case "NE":
                currencyCode = "XOF";
                break;
            case "NG":
                currencyCode = "NGN";
                break;
            case "NU":
                currencyCode = "NZD";
                break;
            case "NF":
                currencyCode = "AUD";
                break;
            case "MP":
                currencyCode = "USD";
                break;
            case "NO":
                currencyCode = "NOK";
                break;
            case "OM":
                currencyCode = "OMR";
                break;
            case "PK":
                currencyCode = "PKR";
                break;
            case "PW":
                currencyCode = "USD";
                break;
            case "PS":
                currencyCode = "EGP";
                break;
            case "PA":
                currencyCode = "USD";
                break;
            case "PG":
                currencyCode = "PGK";
                break;
            case "PY":
                currencyCode = "PYG";
                break;
            case "PE":
                currencyCode = "PEN";
                break;
            case "PH":
                currencyCode = "PHP";
                break;
            case "PN":
                currencyCode = "NZD";
                break;
            case "PL":
                currencyCode = "PLN";
                break;
            case "PT":
                currencyCode = "EUR";
                break;
            case "PR":
                currencyCode = "USD";
                break;
            case "QA":
                currencyCode = "QAR";
                break;
            case "RE":
                currencyCode = "EUR";
                break;
            case "RO":
                currencyCode = "RON";
                break;
            case "RU":
                currencyCode = "RUB";
                break;
            case "RW":
                currencyCode = "RWF";
                break;
            case "PM":
                currencyCode = "EUR";
                break;
            case "BL":
                currencyCode = "EUR";
                break;
            case "MF":
                currencyCode = "EUR";
                break;
            case "SH":
                currencyCode = "GBP";
                break;
            case "KN":
                currencyCode = "XCD";
                break;
            case "LC":
                currencyCode = "XCD";
                break;
            case "VC":
                currencyCode = "XCD";
                break;
            case "WS":
                currencyCode = "WST";
                break;
            case "SM":
                currencyCode = "EUR";
                break;
            case "ST":
                currencyCode = "STD";
                break;
            case "SA":
                currencyCode = "SAR";
                break;
            case "SN":
                currencyCode = "XOF";
                break;
            case "RS":
                currencyCode = "RSD";
                break;
            case "SC":
                currencyCode = "SCR";
                break;
            case "SL":
                currencyCode = "SLL";
                break;
            case "SG":
                currencyCode = "SGD";
                break;
            // SX gives "ANG", while CW and BQ give "USD". Each code keeps its own listed value
            // with no shared rule.
            case "SX":
                currencyCode = "ANG";
                break;
            case "SK":
                currencyCode = "EUR";
                break;
            case "SI":
                currencyCode = "EUR";
                break;
            case "SB":
                currencyCode = "SBD";
                break;
            case "SO":
                currencyCode = "SOS";
                break;
            case "ZA":
                currencyCode = "ZAR";
                break;
            case "ES":
                currencyCode = "EUR";
                break;
            case "LK":
                currencyCode = "LKR";
                break;
            case "SD":
                currencyCode = "SDG";
                break;
            case "SS":
                currencyCode = "USD";
                break;
            case "SR":
                currencyCode = "USD";
                break;
            case "SJ":
                currencyCode = "NOK";
                break;
            case "SZ":
                currencyCode = "SZL";
                break;
            case "SE":
                currencyCode = "SEK";
                break;
            case "CH":
                currencyCode = "CHF";
                break;
            case "SY":
                currencyCode = "SYP";
                break;
            case "TW":
                currencyCode = "TWD";
                break;
            case "TJ":
                currencyCode = "USD";
                break;
            case "TZ":
                currencyCode = "TZS";
                break;
            case "TH":
                currencyCode = "THB";
                break;
            case "TG":
                currencyCode = "XOF";
                break;
            case "TK":
                currencyCode = "NZD";
                break;
            case "TO":
                currencyCode = "TOP";
                break;
            case "TT":
                currencyCode = "TTD";
                break;
            case "TN":
                currencyCode = "TND";
                break;
            case "TR":
                currencyCode = "TRY";
                break;
            case "TM":
                currencyCode = "USD";
                break;
            case "TC":
                currencyCode = "USD";
                break;
            case "TV":
                currencyCode = "AUD";
                break;
            case "UG":
                currencyCode = "UGX";
                break;
            case "UA":
                currencyCode = "UAH";
                break;
            case "AE":
                currencyCode = "AED";
                break;
            case "GB":
                currencyCode = "GBP";
                break;
            case "UY":
                currencyCode = "UYU";
                break;
            case "UZ":
                currencyCode = "USD";
                break;
            case "VU":
                currencyCode = "VUV";
                break;
            case "VA":
                currencyCode = "EUR";
                break;
            case "VE":
                currencyCode = "VEF";
                break;
            case "VN":
                currencyCode = "VND";
                break;
            case "VG":
                currencyCode = "USD";
                break;
            case "VI":
                currencyCode = "USD";
                break;
            case "WF":
                currencyCode = "XPF";
                break;
            case "YE":
                currencyCode = "YER";
                break;
            case "ZM":
                currencyCode = "ZMK";
                break;
            case "ZW":
                currencyCode = "ZWD";
                break;
            // Catches everything unmatched, including the empty string when no country code is
            // known, so callers always get a three-letter code.
            default:
                currencyCode = "USD"; //use USD as default
                break;
        }
        return currencyCode;
    }

    /**
     * Maps the configuration's mobile country code to a currency, falling back to "USD". It reads
     * mcc fresh on each call and caches nothing. It reaches the configuration through
     * instance.context, so getInstance must have been called. getCurrencyCode calls it only when
     * mcc is above zero, but a direct call with mcc 0 simply returns "USD".
     */
    public static String getCurrencyForMcc() {
        int mcc = instance.context.getResources().getConfiguration().mcc;
        // Preset to "USD" because the switch has no default branch. Any value the table does not
        // list keeps this value.
        String currencyCode = "USD";
        switch (mcc) {
            // Each case label is a numeric mobile country code, and the comment beside it names
            // the country it was written for. Several labels are stacked with no statement between
            // them, so they fall through to one shared assignment.
            case 202: //greece
                currencyCode = "EUR";
                break;
            case 204: //netherlands
                currencyCode = "EUR";
                break;
            case 206: //belgium
                currencyCode = "EUR";
                break;
            case 208: //france
                currencyCode = "EUR";
                break;
            case 212: //monaco
                currencyCode = "EUR";
                break;
            case 213: //andorra
                currencyCode = "EUR";
                break;
            case 214: //spain
                currencyCode = "EUR";
                break;
            case 216: //hungary
                currencyCode = "HUF";
                break;
            case 219: //croatia
                currencyCode = "HRK";
                break;
            case 220: //serbia
                currencyCode = "RSD";
                break;
            case 222: //italy
                currencyCode = "EUR";
                break;
            case 225: //holy see / vatican city
                currencyCode = "EUR";
                break;
            case 226: //romania
                currencyCode = "RON";
                break;
            case 228: //switzerland
                currencyCode = "CHF";
                break;
            case 230: //czech
                currencyCode = "CZK";
                break;
            case 231: //slovakia
                currencyCode = "EUR";
                break;
            case 232: //austria
                currencyCode = "EUR";
                break;
            // 234 and 235 share the "GBP" assignment through fallthrough.
            case 234: //united kingdom
            case 235:
                currencyCode = "GBP";
                break;
            case 238: //denmark
                currencyCode = "DKK";
                break;
            case 240: //sweden
                currencyCode = "SEK";
                break;
            case 242: //norway
                currencyCode = "NOK";
                break;
            case 244: //finland
                currencyCode = "EUR";
                break;
            case 246: //lithuania
                currencyCode = "LTL";
                break;
            case 247: //latvia
                currencyCode = "LVL";
                break;
            case 248: //estonia
                currencyCode = "EUR";
                break;
            case 250: //russia
                currencyCode = "RUB";
                break;
            case 255: //ukraine
                currencyCode = "UAH";
                break;
            case 257: //belarus
                currencyCode = "BYR";
                break;
            case 259: //moldova
                currencyCode = "MDL";
                break;
            case 260: //poland
                currencyCode = "PLN";
                break;
            case 262: //germany
                currencyCode = "EUR";
                break;
            case 266: //gibraltar
                currencyCode = "GIP";
                break;
            case 268: //portugal
                currencyCode = "EUR";
                break;
            case 270: //luxembourg
                currencyCode = "EUR";
                break;
            case 272: //ireland
                currencyCode = "EUR";
                break;
            case 274: //iceland
                currencyCode = "ISK";
                break;
            case 276: //albania
                currencyCode = "ALL";
                break;
            case 278: //malta
                currencyCode = "EUR";
                break;
            case 280: //cyprus
                currencyCode = "EUR";
                break;
            case 284: //bulgaria
                currencyCode = "BGN";
                break;
            case 286: //turkey
                currencyCode = "TRY";
                break;
            case 288: //faroe islands
                currencyCode = "DKK";
                break;
            case 290: //greenland
                currencyCode = "DKK";
                break;
            case 292: //san marino
                currencyCode = "EUR";
                break;
            case 293: //slovenia
                currencyCode = "EUR";
                break;
            case 294: //macedonia
                currencyCode = "MKD";
                break;
            case 295: //liechtenstein
                currencyCode = "CHF";
                break;
            case 297: //montenegro
                currencyCode = "EUR";
                break;
            case 302: //canada
                currencyCode = "CAD";
                break;
            case 308: //st pierre and miquelon
                currencyCode = "EUR";
                break;
            // Four labels share one "USD" assignment. The order of stacked labels has no effect,
            // so 310 after 316 behaves the same as if it were listed first.
            case 311: //us
            case 313:
            case 316:
            case 310:
                currencyCode = "USD";
                break;
            case 330: //puerto rico
                currencyCode = "USD";
                break;
            case 334: //mexico
                currencyCode = "MXN";
                break;
            case 338: //jamaica
                currencyCode = "JMD";
                break;
            case 340: //guadeloupe / st martin / st barthelemy
                currencyCode = "EUR";
                break;
            case 342: //barbados
                currencyCode = "BBD";
                break;
            // 344 and 365 fall through together to "XCD", and 352 through 360 and 366 each assign
            // "XCD" separately.
            case 344: //antigua and barbuda
            case 365:
                currencyCode = "XCD";
                break;
            case 346: //cayman islands
                currencyCode = "KYD";
                break;
            case 348: //british virgin islands
                currencyCode = "USD";
                break;
            case 350: //bermuda
                currencyCode = "BMD";
                break;
            case 352: //grenada
                currencyCode = "XCD";
                break;
            case 354: //montserrat
                currencyCode = "XCD";
                break;
            case 356: //st kitts and nevis
                currencyCode = "XCD";
                break;
            case 358: //st lucia
                currencyCode = "XCD";
                break;
            case 360: //st vincent and grenadines
                currencyCode = "XCD";
                break;
            case 362: //netherlands antilles
                currencyCode = "EUR";
                break;
            case 363: //aruba
                currencyCode = "AWG";
                break;
            case 364: //bahamas
                currencyCode = "BSD";
                break;
            case 366: //dominica
                currencyCode = "XCD";
                break;
            case 368: //cuba
                currencyCode = "CUP";
                break;
            case 372: //haiti
                currencyCode = "HTG";
                break;
            case 374: //trinidad and tobago
                currencyCode = "TTD";
                break;
            case 376: //turks and caicos islands
                currencyCode = "USD";
                break;
            case 400: //azerbaijan
                currencyCode = "AZN";
                break;
            case 401: //kazakhstan
                currencyCode = "KZT";
                break;
            case 402: //bhutan
                currencyCode = "BTN";
                break;
            // 404 and 405 share "INR". Only the first label carries the existing comment.
            case 405: //india
            case 404:
                currencyCode = "INR";
                break;
            case 410: //pakistan
                currencyCode = "PKR";
                break;
            case 413: //sri lanka
                currencyCode = "LKR";
                break;
            case 414: //myanmar
                currencyCode = "MMK";
                break;
            case 415: //lebanon
                currencyCode = "LBP";
                break;
            case 416: //jordan
                currencyCode = "JOD";
                break;
            case 417: //syria
                currencyCode = "SYP";
                break;
            case 418: //iraq
                currencyCode = "IQD";
                break;
            case 419: //kuwait
                currencyCode = "KWD";
                break;
            case 420: //saudi arabia
                currencyCode = "SAR";
                break;
            case 421: //yemen
                currencyCode = "YER";
                break;
            case 422: //oman
                currencyCode = "OMR";
                break;
            case 424: //united arab emirates
                currencyCode = "AED";
                break;
            case 425: //israel
                currencyCode = "ILS";
                break;
            case 426: //bahrain
                currencyCode = "BHD";
                break;
            case 427: //qatar
                currencyCode = "QAR";
                break;
            case 428: //mongolia
                currencyCode = "MNT";
                break;
            case 429: //nepal
                currencyCode = "NPR";
                break;
            case 432: //iran
                currencyCode = "IRR";
                break;
            case 440: //japan
                currencyCode = "JPY";
                break;
            case 450: //korea south
                currencyCode = "KRW";
                break;
            case 452: //vietnam
                currencyCode = "VND";
                break;
            case 454: //hong kong
                currencyCode = "HKD";
                break;
            case 455: //macau
                currencyCode = "MOP";
                break;
            case 456: //cambodia
                currencyCode = "KHR";
                break;
            case 457: //laos
                currencyCode = "LAK";
                break;
            case 460: //china
                currencyCode = "CNY";
                break;
            case 466: //taiwan
                currencyCode = "TWD";
                break;
            case 467: //north korea
                currencyCode = "KPW";
                break;
            case 470: //bangladesh
                currencyCode = "BDT";
                break;
            case 472: //maldives
                currencyCode = "MVR";
                break;
            case 502: //malaysia
                currencyCode = "MYR";
                break;
            case 505: //australia
                currencyCode = "AUD";
                break;
            case 510: //indonesia
                currencyCode = "IDR";
                break;
            case 514: //east timor
                currencyCode = "USD";
                break;
            case 515: //philippines
                currencyCode = "PHP";
                break;
            case 520: //thailand
                currencyCode = "THB";
                break;
            case 525: //singapore
                currencyCode = "SGD";
                break;
            case 528: //brunei darussalam
                currencyCode = "BND";
                break;
            case 530: //new zealand
                currencyCode = "NZD";
                break;
            case 536: //nauru
                currencyCode = "AUD";
                break;
            case 537: //papua new guinea
                currencyCode = "PGK";
                break;
            case 539: //tonga
                currencyCode = "TOP";
                break;
            case 540: //solomon islands
                currencyCode = "SBD";
                break;
            case 541: //vanuatu
                currencyCode = "VUV";
                break;
            case 542: //fiji
                currencyCode = "FJD";
                break;
            case 544: //american samoa
                currencyCode = "USD";
                break;
            case 545: //kiribati
                currencyCode = "AUD";
                break;
            // 546 and 547 both give "XPF" through fallthrough. This is the only stacked group in
            // the table where each label has its own comment.
            case 546: //new caledonia
            case 547: //french polynesia
                currencyCode = "XPF";
                break;
            case 548: //cook islands
                currencyCode = "NZD";
                break;
            case 549: //samoa
                currencyCode = "WST";
                break;
            case 550: //micronesia
                currencyCode = "USD";
                break;
            case 551: //marshall islands
                currencyCode = "USD";
                break;
            case 552: //palau
                currencyCode = "USD";
                break;
            case 553: //tuvalu
                currencyCode = "AUD";
                break;
            case 555: //miscellaneous oceania islands
                currencyCode = "NZD";
                break;
            case 602: //egypt
                currencyCode = "EGP";
                break;
            case 603: //algeria
                currencyCode = "DZD";
                break;
            case 604: //morocco
                currencyCode = "MAD";
                break;
            case 605: //tunisia
                currencyCode = "TND";
                break;
            case 606: //libyan arab jamahiriya
                currencyCode = "LYD";
                break;
            case 607: //gambia
                currencyCode = "GMD";
                break;
            // Eight labels share "XOF": 608, 610, 612 to 616, and 632. Only 608 has a comment
            // beside it.
            case 608: //senegal
            case 610:
            case 612:
            case 613:
            case 614:
            case 615:
            case 616:
            case 632:
                currencyCode = "XOF";
                break;
            case 609: //mauritania
                currencyCode = "MRO";
                break;
            case 611: //guinea, republic of
                currencyCode = "GNF";
                break;
            case 617: //mauritius
                currencyCode = "MUR";
                break;
            case 618: //liberia
                currencyCode = "LRD";
                break;
            case 619: //sierra leone
                currencyCode = "SLL";
                break;
            case 620: //ghana
                currencyCode = "GHS";
                break;
            case 621: //nigeria
                currencyCode = "NGN";
                break;
            // Six labels share "XAF": 622 to 624 and 627 to 629. They are listed out of order,
            // which is allowed.
            case 622: //chad
            case 623:
            case 627:
            case 628:
            case 629:
            case 624:
                currencyCode = "XAF";
                break;
            case 625: //cape verde
                currencyCode = "CVE";
                break;
            case 626: //sao tome and principe
                currencyCode = "STD";
                break;
            case 633: //seychelles
                currencyCode = "SCR";
                break;
            case 634: //sudan
                currencyCode = "SDG";
                break;
            case 635: //rwanda
                currencyCode = "RWF";
                break;
            case 636: //ethiopia
                currencyCode = "ETB";
                break;
            case 637: //somalia
                currencyCode = "SOS";
                break;
            case 638: //djibouti
                currencyCode = "DJF";
                break;
            case 639: //kenya
                currencyCode = "KES";
                break;
            case 640: //tanzania
                currencyCode = "TZS";
                break;
            case 641: //uganda
                currencyCode = "UGX";
                break;
            case 642: //burundi
                currencyCode = "BIF";
                break;
            case 645: //zambia
                currencyCode = "ZMK";
                break;
            // 647 gives "EUR", while the country table gives "KMF" for YT. Which one applies
            // depends on whether a telephony country code was found.
            case 647: //reunion / mayotte
                currencyCode = "EUR";
                break;
            case 648: //zimbabwe
                currencyCode = "ZWD";
                break;
            case 649: //namibia
                currencyCode = "NAD";
                break;
            case 650: //malawi
                currencyCode = "MWK";
                break;
            case 651: //lesotho
                currencyCode = "LSL";
                break;
            case 652: //botswana
                currencyCode = "BWP";
                break;
            case 653: //swaziland
                currencyCode = "SZL";
                break;
            case 654: //comoros
                currencyCode = "KMF";
                break;
            case 655: //south africa
                currencyCode = "ZAR";
                break;
            case 657: //eritrea
                currencyCode = "ERN";
                break;
            case 702: //belize
                currencyCode = "BZD";
                break;
            case 704: //guatemala
                currencyCode = "GTQ";
                break;
            case 706: //el salvador
                currencyCode = "USD";
                break;
            case 708: //honduras
                currencyCode = "HNL";
                break;
            case 710: //nicaragua
                currencyCode = "NIO";
                break;
            case 712: //costa rica
                currencyCode = "CRC";
                break;
            case 714: //panama
                currencyCode = "USD";
                break;
            case 716: //peru
                currencyCode = "PEN";
                break;
            case 722: //argentina
                currencyCode = "ARS";
                break;
            case 724: //brazil
                currencyCode = "BRL";
                break;
            case 730: //chile
                currencyCode = "CLP";
                break;
            case 732: //colombia
                currencyCode = "COP";
                break;
            case 734: //venezuela
                currencyCode = "VEF";
                break;
            case 736: //bolivia
                currencyCode = "BOB";
                break;
            case 738: //guyana
                currencyCode = "GYD";
                break;
            case 740: //ecuador
                currencyCode = "USD";
                break;
            case 744: //paraguay
                currencyCode = "PYG";
                break;
            case 748: //uruguay
                currencyCode = "UYU";
                break;
        }
        // Any mcc the table does not list, such as a value of 0 or a code added later, comes back
        // as the "USD" preset.
        return currencyCode;
    }
}
