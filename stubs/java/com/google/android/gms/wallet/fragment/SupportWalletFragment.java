// Stand-in for com.google.android.gms.wallet.fragment.SupportWalletFragment (play-services-wallet,
// not served here). A support-library Fragment with an empty view that keeps the masked wallet
// request it is given.
package com.google.android.gms.wallet.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.wallet.MaskedWalletRequest;

public final class SupportWalletFragment extends Fragment {
    private MaskedWalletRequest maskedWalletRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void updateMaskedWalletRequest(MaskedWalletRequest request) {
        maskedWalletRequest = request;
    }

    public MaskedWalletRequest getMaskedWalletRequest() {
        return maskedWalletRequest;
    }
}
