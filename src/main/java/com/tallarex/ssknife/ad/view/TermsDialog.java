/*
 * A dialog whose two buttons get their listeners in onCreate, which runs when the dialog is first
 * created or shown. Listeners must be set before that. Setting them later does not reach the
 * buttons.
 */
package com.tallarex.ssknife.ad.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.tallarex.ssknife.high.R;

/**
 * The terms of service over the splash, with an agree and a decline button.
 */
public class TermsDialog extends Dialog {
    private View.OnClickListener agreeListener;
    private View.OnClickListener declineListener;

    public TermsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_terms);
        // Must come after setContentView. The dialog spans the window's width and is as tall as
        // its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.terms_agree).setOnClickListener(agreeListener);
        findViewById(R.id.terms_decline).setOnClickListener(declineListener);
    }

    public void setOnAgreeClickListener(View.OnClickListener listener) {
        agreeListener = listener;
    }

    public void setOnDeclineClickListener(View.OnClickListener listener) {
        declineListener = listener;
    }
}
