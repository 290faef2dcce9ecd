/**
 * Stand-in for the Stripe SDK's CardInputWidget: one row of three fields, card number, expiry "MM/YY" and CVC (its
 * children 0, 1, 2). getCard gives the card typed in, or null while it is not a valid card.
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout {
    private final EditText number;
    private final EditText expiry;
    private final EditText cvc;

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        number = field("Card number", 3f);
        expiry = field("MM/YY", 1f);
        cvc = field("CVC", 1f);
    }

    private EditText field(String hint, float weight) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(hint.equals("MM/YY") ? InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE
                : InputType.TYPE_CLASS_NUMBER);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public Card getCard() {
        String[] monthYear = expiry.getText().toString().trim().split("/");
        if (monthYear.length != 2 || !monthYear[0].matches("\\d{1,2}") || !monthYear[1].matches("\\d{2}|\\d{4}")) {
            return null;
        }
        Card card = new Card(number.getText().toString(), Integer.valueOf(monthYear[0]), Integer.valueOf(monthYear[1]),
                cvc.getText().toString().trim());
        return card.validateCard() ? card : null;
    }
}
