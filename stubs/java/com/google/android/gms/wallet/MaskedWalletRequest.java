// Stand-in for com.google.android.gms.wallet.MaskedWalletRequest (play-services-wallet, not served
// here): what a masked wallet (Android Pay) request asks for.
package com.google.android.gms.wallet;

/**
 * Holds only merchant name, currency code and estimated total price; the Builder writes into the
 * one request that build returns.
 */
public final class MaskedWalletRequest {
    private String merchantName;
    private String currencyCode;
    private String estimatedTotalPrice;

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new MaskedWalletRequest().new Builder();
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getEstimatedTotalPrice() {
        return estimatedTotalPrice;
    }

    public final class Builder {

        private Builder() {
        }

        public Builder setMerchantName(String merchantName) {
            MaskedWalletRequest.this.merchantName = merchantName;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            MaskedWalletRequest.this.currencyCode = currencyCode;
            return this;
        }

        public Builder setEstimatedTotalPrice(String estimatedTotalPrice) {
            MaskedWalletRequest.this.estimatedTotalPrice = estimatedTotalPrice;
            return this;
        }

        public MaskedWalletRequest build() {
            return MaskedWalletRequest.this;
        }
    }
}
