/**
 * Stand-in for the Stripe SDK's Card: card number, expiry month and year, CVC. validateCard checks what Stripe checks
 * on the device: a 13 to 19 digit number that passes the Luhn check, an expiry month not in the past, a 3 or 4 digit CVC.
 */
package com.stripe.android.model;

import java.util.Calendar;

public final class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public boolean validateCard() {
        if (number == null || !number.matches("\\d{13,19}") || cvc == null || !cvc.matches("\\d{3,4}")
                || expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        Calendar now = Calendar.getInstance();
        int year = expYear < 100 ? 2000 + expYear : expYear;
        return sum % 10 == 0 && (year > now.get(Calendar.YEAR)
                || year == now.get(Calendar.YEAR) && expMonth >= now.get(Calendar.MONTH) + 1);
    }
}
