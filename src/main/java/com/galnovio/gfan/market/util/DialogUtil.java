/*
 * Static factories that build AlertDialogs for the market screens and route each button press,
 * list tap and cancel to a listener interface. The factories capture the id and listener in
 * anonymous handlers, so the callback fires later, when the user acts. Shared builders
 * (createYesNoWarningBuilder, createProgressDialog, createEntryDialog) hold wiring that several
 * public factories reuse. A button press dismisses the dialog without cancelling it, so the cancel
 * listener runs only when the dialog is cancelled, for example by back, and each user action
 * reaches the listener once.
 */
package com.galnovio.gfan.market.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalmevik.gfan.R;

/**
 * Builds the dialogs that the screens return from onCreateDialog. Each dialog reports its
 * buttons to the listener with the id it was created with. Pressing back counts as the
 * cancel/no button.
 */
public class DialogUtil {

    /** OK/是 -> onWarningDialogOK, 否/返回 -> onWarningDialogCancel */
    public interface WarningDialogListener {
        void onWarningDialogOK(int id);

        void onWarningDialogCancel(int id);
    }

    /**
     * Used by createYesNoDialog. onNoDialog also covers cancelling, so the caller gets the same
     * call for 否 and for back.
     */
    public interface YesNoDialogListener {
        void onYesDialog(int id);

        void onNoDialog(int id);
    }

    /**
     * May be passed as null to the progress factories; only cancelling the dialog calls it.
     */
    public interface ProgressDialogListener {
        void onProgressDialogCancel(int id);
    }

    /**
     * onInputDialogOK receives the EditText content as it is when OK is pressed; it is never null
     * and may be empty.
     */
    public interface InputDialogListener {
        void onInputDialogOK(int id, String text);

        void onInputDialogCancel(int id);
    }

    /**
     * Its cancel callback receives no dialog id.
     */
    public interface RatingDialogListener {
        void onRatingDialogOK(int id, float ratings);

        void onRatingDialogCancel();
    }

    /**
     * Only an item tap reports; there is no cancel callback.
     */
    public interface ListDialogListener {
        void onListDialogOK(int id, int which);
    }

    /**
     * Both callbacks receive the same items array the dialog was built with.
     */
    public interface ListCheckboxDialogListener {
        void onListDialogOK(int id, CharSequence[] items, int selectedId, int selectedIndex);

        void onListDialogCancel(int id, CharSequence[] items);
    }

    /**
     * 只有一个确定按钮的警告框
     */
    public static Dialog createOKWarningDialog(Context context, final int id, String message,
            final WarningDialogListener listener) {
        // There is only one button, yet two outcomes: OK reports onWarningDialogOK, and cancelling
        // the dialog reports onWarningDialogCancel.
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.attention)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The captured id lets one listener serve several dialogs and tell them
                        // apart.
                        listener.onWarningDialogOK(id);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onWarningDialogCancel(id);
                    }
                })
                .create();
    }

    /**
     * 是/否警告框
     */
    public static Dialog createYesNoWarningDialog(Context context, final int id, String message,
            final WarningDialogListener listener) {
        // The shared builder already sets the icon, title, buttons and cancel handling; only the
        // message is added before create().
        return createYesNoWarningBuilder(context, id, listener).setMessage(message).create();
    }

    /**
     * 两行文字的是/否警告框
     */
    public static Dialog createYesNo2TVDialog(Context context, final int id, String text1,
            String text2, final WarningDialogListener listener) {
        // Inflated with no parent. The two texts fill tv_hint and tv_hint2, and this view takes
        // the place of a plain message.
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_2_tv, null);
        ((TextView) view.findViewById(R.id.tv_hint)).setText(text1);
        ((TextView) view.findViewById(R.id.tv_hint2)).setText(text2);
        return createYesNoWarningBuilder(context, id, listener).setView(view).create();
    }

    private static AlertDialog.Builder createYesNoWarningBuilder(Context context, final int id,
            final WarningDialogListener listener) {
        // Returns the Builder rather than a Dialog, so each caller can add its message or custom
        // view before create(). The no button and cancelling both go to onWarningDialogCancel.
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.attention)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onWarningDialogOK(id);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onWarningDialogCancel(id);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onWarningDialogCancel(id);
                    }
                });
    }

    /**
     * 是/否对话框
     */
    public static Dialog createYesNoDialog(Context context, final int id, String message,
            final YesNoDialogListener listener) {
        // Has no icon, unlike the warning variants; cancelling counts as no.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.attention)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onYesDialog(id);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNoDialog(id);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onNoDialog(id);
                    }
                })
                .create();
    }

    /**
     * 只显示标题和内容、带确定按钮的提示框
     */
    public static Dialog createShowHintOKDialog(Context context, int id, String title,
            String message) {
        // The OK button has a null listener, so it only dismisses the dialog and nothing is
        // reported.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /**
     * 不确定进度的等待框。listener 可以为 null。
     */
    public static Dialog createIndeterminateProgressDialog(Context context, int id,
            String message, boolean cancelable, ProgressDialogListener listener) {
        // The two indeterminate variants differ only in the layout they pass to
        // createProgressDialog.
        return createProgressDialog(context, id, R.layout.alert_dialog_indeterminate_progress,
                message, cancelable, listener);
    }

    /**
     * 同上，白色文字
     */
    public static Dialog createIndeterminateProgressWhiteTextDialog(Context context, int id,
            String message, boolean cancelable, ProgressDialogListener listener) {
        return createProgressDialog(context, id,
                R.layout.alert_dialog_indeterminate_progress_white_text, message, cancelable,
                listener);
    }

    private static Dialog createProgressDialog(Context context, final int id, int layout,
            String message, boolean cancelable, final ProgressDialogListener listener) {
        // Both progress layouts must contain alert_tip_text, because the message is set through
        // that id whichever layout is passed.
        View view = LayoutInflater.from(context).inflate(layout, null);
        ((TextView) view.findViewById(R.id.alert_tip_text)).setText(message);
        // With cancelable false, back does nothing and the cancel listener never runs. The dialog
        // has no buttons, so it stays up until the caller dismisses it.
        return new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(cancelable)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Guards the null listener that the public factories allow.
                        if (listener != null) {
                            listener.onProgressDialogCancel(id);
                        }
                    }
                })
                .create();
    }

    /**
     * 输入框。text 是输入框的初始内容（可以为 null），isPassword 时输入内容不显示。
     */
    public static Dialog createInputDialog(Context context, final int id, String message,
            final String text, boolean isPassword, final InputDialogListener listener) {
        // The message goes into password_view whether or not isPassword is set; password_edit is
        // the field that OK reads.
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_text_entry, null);
        ((TextView) view.findViewById(R.id.password_view)).setText(message);
        final EditText edit = (EditText) view.findViewById(R.id.password_edit);
        // A null text leaves the field empty, since TextView treats null as empty text.
        edit.setText(text);
        if (isPassword) {
            // Combining the text class with the password variation masks the typed characters.
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return createEntryDialog(context, id, R.string.attention, view, edit, listener);
    }

    /**
     * 发表评论的输入框，结果通过 onInputDialogOK 返回
     */
    public static Dialog createCommentDialog(Context context, final int id,
            final InputDialogListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_comment, null);
        final EditText edit = (EditText) view.findViewById(R.id.edit_content);
        // There is no message view here; the comment layout's edit_content field is what OK reads.
        return createEntryDialog(context, id, R.string.add_comment, view, edit, listener);
    }

    private static Dialog createEntryDialog(Context context, final int id, int title, View view,
            final EditText edit, final InputDialogListener listener) {
        // Shared by the input and comment dialogs. OK reports the current text of edit, while both
        // the cancel button and cancelling report onInputDialogCancel.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onInputDialogOK(id, edit.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onInputDialogCancel(id);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onInputDialogCancel(id);
                    }
                })
                .create();
    }

    /**
     * 评分框，rating 是初始星数，ratingCount 是已评分人数
     */
    public static Dialog createRatingDialog(Context context, final int id, int rating,
            int ratingCount, final RatingDialogListener listener) {
        // The layout must contain rb_rating and tv_ratingCount; the count is formatted into
        // hint_rating_count.
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_ratings_entry,
                null);
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rb_rating);
        // The int rating becomes the bar's starting value. Whatever the user sets is read from the
        // bar only when OK is pressed.
        ratingBar.setRating(rating);
        ((TextView) view.findViewById(R.id.tv_ratingCount)).setText(context.getString(
                R.string.hint_rating_count, ratingCount));
        return new AlertDialog.Builder(context)
                .setTitle(R.string.rating)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onRatingDialogOK(id, ratingBar.getRating());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onRatingDialogCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onRatingDialogCancel();
                    }
                })
                .create();
    }

    /**
     * 列表框，点击一项即返回该项的位置
     */
    public static Dialog createListDialog(Context context, final int id, int itemsId,
            final ListDialogListener listener) {
        // setItems closes the dialog after a tap and passes the item's position; for example,
        // tapping the third entry of the array resource reports 2.
        return new AlertDialog.Builder(context)
                .setItems(itemsId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onListDialogOK(id, which);
                    }
                })
                .create();
    }

    /**
     * 单选列表框，checkedItem 是初始选中项；确定时返回选中项的位置
     */
    public static Dialog createListCheckboxDialog(Context context, final int id,
            final CharSequence[] items, int checkedItem,
            final ListCheckboxDialogListener listener) {
        // A one-element array, because the anonymous handlers can only capture final locals yet
        // must share a changing value. It starts at checkedItem.
        final int[] selected = {
            checkedItem
        };
        // setSingleChoiceItems keeps the dialog open on a tap, unlike setItems, so the choice
        // waits for OK.
        return new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the latest tap without reporting; nothing reaches the listener
                        // until OK.
                        selected[0] = which;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: checkedItem 0, taps on 2 then 1, then OK gives 1 for both index
                        // arguments. OK with no tap reports checkedItem itself.
                        listener.onListDialogOK(id, items, selected[0], selected[0]);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and back both report the original items and no selection.
                        listener.onListDialogCancel(id, items);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onListDialogCancel(id, items);
                    }
                })
                .create();
    }
}
