/*
 * Routes every activity result first to NPInAppBilling.onActivityResult and then to the base
 * Activity, so a purchase screen's answer reaches the billing code.
 */
package jp.torrevia.neptune;

import android.app.Activity;
import android.content.Intent;

import jp.torrevia.neptune.billing.NPInAppBilling;

/**
 * ゲームのランチャーActivity。決済画面の応答を課金プラグインに渡す。
 */
public class MainActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        NPInAppBilling.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
