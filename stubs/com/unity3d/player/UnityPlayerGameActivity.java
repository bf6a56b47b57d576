package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.zensarex.privacy.PrivacyGateActivity;

/**
 * Stand-in for the Unity game's activity, which is not rebuilt here. Its one button makes the
 * game's call to withdraw consent.
 */
public class UnityPlayerGameActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Button withdraw = new Button(this);
        withdraw.setText("撤回隐私授权");
        withdraw.setOnClickListener(view -> PrivacyGateActivity.requestWithdrawal(this));
        setContentView(withdraw);
    }
}
