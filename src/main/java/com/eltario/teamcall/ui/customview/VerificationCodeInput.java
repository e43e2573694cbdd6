/*
 * Lays out four single-character EditText cells in a row of equal widths and moves focus between
 * them as the user types or deletes. Each change runs checkComplete, which reports the joined text
 * to the listener once every cell holds a character. Focus moves forward after a character is
 * entered. Backspace in an empty cell clears the previous cell and focuses it.
 */
package com.eltario.teamcall.ui.customview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eltario.teamcall.ui.listener.SimpleTextWatcher;

/**
 * 四格验证码输入：每格一个字符，填满后回调
 */
public class VerificationCodeInput extends LinearLayout {
    private static final int CELL_COUNT = 4;
    private final EditText[] cells = new EditText[CELL_COUNT];
    private OnCompleteListener onCompleteListener;

    public interface OnCompleteListener {
        void onComplete(String content);
    }

    public VerificationCodeInput(Context context) {
        // Delegates with null attrs, so no XML attributes apply.
        this(context, null);
    }

    public VerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < CELL_COUNT; i++) {
            final int index = i;
            EditText cell = new EditText(context);
            cell.setGravity(Gravity.CENTER);
            cell.setSingleLine(true);
            // CAP_CHARACTERS asks the keyboard for capitals. It is a hint and does not filter the
            // text.
            cell.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // LengthFilter(1) caps each cell at one character, and pasted longer text keeps only
            // its first character.
            cell.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
            cell.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // The last cell has no next cell, so focus stays there.
                    if (s.length() > 0 && index < CELL_COUNT - 1) {
                        cells[index + 1].requestFocus();
                    }
                    // Runs on every change, deletions included, but reports only when all four
                    // cells are filled. Filling the row again after a deletion reports again.
                    checkComplete();
                }
            });
            cell.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts only on key-down of delete in a cell that is already empty. The first
                    // backspace clears the current character normally, and the next one clears the
                    // previous cell and focuses it.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && cells[index].length() == 0 && index > 0) {
                        cells[index - 1].setText("");
                        cells[index - 1].requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            cells[i] = cell;
            // A width of 0 with weight 1 gives each cell an equal share of the row.
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.onCompleteListener = listener;
    }

    /**
     * 设置第index格的字符
     */
    public void setCharAt(int index, String c) {
        // Indexes outside 0-3 are ignored. Setting the text fires the cell's watcher, so focus
        // moves and the listener fires just as for typed input.
        if (index >= 0 && index < CELL_COUNT) {
            cells[index].setText(c);
        }
    }

    private void checkComplete() {
        // Returns at the first empty cell, so the listener only ever sees full codes, e.g. cells
        // A, B, C and D give ABCD.
        StringBuilder sb = new StringBuilder();
        for (EditText cell : cells) {
            if (cell.length() == 0) {
                return;
            }
            sb.append(cell.getText());
        }
        if (onCompleteListener != null) {
            onCompleteListener.onComplete(sb.toString());
        }
    }
}
