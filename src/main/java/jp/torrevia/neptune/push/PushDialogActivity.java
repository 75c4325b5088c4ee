/*
 * Shows a push as a dialog over the lock screen. The activity passes the push extras to
 * PushDialogFragment as its arguments, and its window flags let it appear while the device is
 * locked and turn the display on. The fragment finishes this activity when the dialog closes,
 * since the activity shows nothing else.
 */
package jp.torrevia.neptune.push;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 画面オフ時にDialogを出して通知を表示する
 *
 */
public class PushDialogActivity extends FragmentActivity {

    // フラグメント管理用のタグ
    private final String DIALOG_FRAGMENT_TAG = "dialogTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundleを受け取る
        Bundle bundle = getIntent().getExtras();

        // ダイアログを生成
        DialogFragment newFragment = new PushDialogFragment();
        // DialogFragmentに値を設定
        newFragment.setArguments(bundle);
        // 表示
        newFragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG);

    }

    /**
     * onAttachedToWindow時
     * WindowFlagを追加
     */
    @Override
    public void onAttachedToWindow() {
        // スリープされていてもロックされていてもActivityを表示する
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // FLAG_DISMISS_KEYGUARD also removes a keyguard that has no secure lock, so the user can
        // continue into the app.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

}
