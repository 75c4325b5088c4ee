/*
 * Builds the dialog that PushDialogActivity shows for a push arriving with the screen off. The
 * layout and each view are found by resource name at run time, and a view whose name is missing is
 * skipped. Both buttons and a cancel end by finishing the host activity, so the otherwise empty
 * activity does not stay on screen. The positive button first opens MainActivity.
 */
package jp.torrevia.neptune.push;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import jp.torrevia.neptune.MainActivity;

public class PushDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity act = getActivity();
        Bundle bundle = getArguments();

        Dialog dialog = new Dialog(act);
        // The layout named "dialog_custom" must exist in the app's resources; it supplies the
        // views looked up below.
        int layoutId = act.getResources().getIdentifier("dialog_custom", "layout", act.getPackageName());
        dialog.setContentView(layoutId);
        Window window = dialog.getWindow();
        // A transparent window background leaves only the layout's own drawing visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int title = getResources().getIdentifier("title", "id", act.getPackageName());
        // getIdentifier returns 0 when no view id has that name, so each optional view is skipped
        // instead of looked up. The texts come from the push extras under "title" and "message"; a
        // missing key gives null.
        if(title != 0) {
            TextView text = (TextView) dialog.findViewById(title);
            text.setText(bundle.getString("title"));
        }
        int message = getResources().getIdentifier("message", "id", act.getPackageName());
        if(message != 0) {
            TextView text = (TextView) dialog.findViewById(message);
            text.setText(bundle.getString("message"));
        }
        int positiveButton = getResources().getIdentifier("positive_button", "id", act.getPackageName());
        if(positiveButton != 0) {
            View button = dialog.findViewById(positiveButton);
            setTouchAnim(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The start uses the application context, so NEW_TASK is required. The host
                    // activity is then finished so that only MainActivity remains.
                    Intent i = new Intent(getActivity().getApplicationContext(), MainActivity.class);
                    // 新しいタスクとしてMainActivityを起動し、上に積まれたActivityはクリアする
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().getApplicationContext().startActivity(i);
                    dismiss();
                    getActivity().finish();
                }
            });
        }
        int negativeButton = getResources().getIdentifier("negative_button", "id", act.getPackageName());
        if(negativeButton != 0) {
            View button = dialog.findViewById(negativeButton);
            setTouchAnim(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getActivity().finish();// 消さないとずっと画面が表示される
                }
            });
        }

        return dialog;
    }

    /**
     * onCancel時
     * ないとずっと画面が能動的に消えるまで表示される
     * @param dialog
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled, such as with the back key. Finishing the host here
        // covers the case where neither button was pressed.
        dialog.cancel();
        getActivity().finish();
        super.onCancel(dialog);
    }

    private void setTouchAnim(final View imageButton)  {
        imageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()) {

                    //アクションダウン(縮小させる)
                    case MotionEvent.ACTION_DOWN:
                        // Pressing shrinks the button to 95% around its centre over 100 ms.
                        // setFillAfter keeps the shrunken size until release plays the reverse
                        // animation.
                        ScaleAnimation scaleAnim = new ScaleAnimation(
                                1.0f, 0.95f, 1.0f, 0.95f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f
                        );
                        scaleAnim.setFillAfter(true);
                        scaleAnim.setDuration(100);
                        imageButton.startAnimation(scaleAnim);
                        break;
                    //アクションアップ(大きさを戻す)
                    case MotionEvent.ACTION_UP:
                        ScaleAnimation scaleBackAnim = new ScaleAnimation(
                                0.95f, 1.0f, 0.95f, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f
                        );
                        scaleBackAnim.setFillAfter(true);
                        scaleBackAnim.setDuration(100);
                        imageButton.startAnimation(scaleBackAnim);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still
                // receives the tap; returning true would stop onClick from firing.
                return false;
            }
        });
    }
}
