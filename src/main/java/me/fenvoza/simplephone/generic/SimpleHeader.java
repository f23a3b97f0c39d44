/*
 * Wraps an inflated header view. It finds the scrolling title and two icon buttons once, shows
 * zero, one or two of the buttons, and sets the title or an icon according to screen orientation.
 * When the root view is null, every lookup is skipped, and the setters only record the button
 * count.
 */
package me.fenvoza.simplephone.generic;

import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.torvenia.library.mobilisuperlibrary.R;

public class SimpleHeader {
    private View headerRoot;
    private TextView headerTextView;
    private LinearLayout buttonsRoot;
    private ImageButton[] buttons;
    private int buttonCount;

    public SimpleHeader(View headerRoot) {
        this.headerRoot = headerRoot;
        // This constructor passes a count of zero, so the button row starts hidden.
        init(0);
    }

    public SimpleHeader(LinearLayout root, int buttonCount) {
        this.headerRoot = root;
        init(buttonCount);
    }

    private void init(int buttonCount) {
        this.buttonCount = buttonCount;
        if (headerRoot != null) {
            headerTextView = (TextView) headerRoot.findViewById(R.id.header_textview);
            // Always two slots, whatever the count; setButtonCount only changes which of them are
            // visible.
            buttons = new ImageButton[2];
            buttonsRoot = (LinearLayout) headerRoot.findViewById(R.id.header_btns_root);
            buttons[0] = (ImageButton) headerRoot.findViewById(R.id.header_button_1);
            buttons[1] = (ImageButton) headerRoot.findViewById(R.id.header_button_2);
            // We have scrolling text in header!
            headerTextView.setSelected(true);
        }
        setButtonCount(buttonCount);
    }

    public void setButtonCount(int buttonCount) {
        this.buttonCount = buttonCount;
        // Without a header view the count is still stored, so getButtonCount returns it.
        if (buttonsRoot == null) {
            return;
        }
        switch (buttonCount) {
            // Any count other than 1 or 2, including 0 and negative values, hides the whole button
            // row.
            default:
                buttonsRoot.setVisibility(View.GONE);
                break;
            case 1:
                buttonsRoot.setVisibility(View.VISIBLE);
                buttons[0].setVisibility(View.VISIBLE);
                buttons[1].setVisibility(View.GONE);
                break;
            case 2:
                buttonsRoot.setVisibility(View.VISIBLE);
                buttons[0].setVisibility(View.VISIBLE);
                buttons[1].setVisibility(View.VISIBLE);
                break;
        }
    }

    public int getButtonCount() {
        return buttonCount;
    }

    public ImageButton[] getButtons() {
        return buttons;
    }

    public TextView getTextView() {
        return headerTextView;
    }

    public LinearLayout getRoot() {
        return (LinearLayout) headerRoot;
    }

    public void setBackgroundColor(int color) {
        if (headerRoot != null) {
            headerRoot.setBackgroundColor(color);
        }
    }

    public void setIcon(int res) {
        if (headerTextView != null) {
            // In portrait the icon sits left of the text. In landscape it goes above the text and
            // the text is cleared, leaving only the icon.
            if (headerRoot.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                headerTextView.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
            } else {
                headerTextView.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
                headerTextView.setText(null);
            }
        }
    }

    public void setText(int res) {
        if (headerTextView != null) {
            // In landscape the title is always cleared, so only an icon set through setIcon
            // remains visible.
            if (headerRoot.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                headerTextView.setText(res);
            } else {
                headerTextView.setText(null);
            }
        }
    }

    public void setText(CharSequence text) {
        if (headerTextView != null) {
            if (headerRoot.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                headerTextView.setText(text);
            } else {
                headerTextView.setText(null);
            }
        }
    }
}
