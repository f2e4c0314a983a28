// Stand-in for com.google.android.gms.wallet.Payments (play-services-wallet, not served here): the
// wallet's readiness check. Android Pay isn't here, so the user is never ready to pay with it.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public class Payments {

    Payments() {
    }

    public PendingResult<BooleanResult> isReadyToPay(GoogleApiClient apiClient) {
        return PendingResults.immediatePendingResult(new BooleanResult(Status.RESULT_SUCCESS, false), apiClient);
    }
}
