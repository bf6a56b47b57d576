package com.zensarex.privacy;

/**
 * Reuses the consent screen in withdrawal mode by overriding isWithdrawal.
 */
public final class PrivacyWithdrawalActivity extends PrivacyGateActivity {
    @Override
    protected boolean isWithdrawal() {
        return true;
    }
}
