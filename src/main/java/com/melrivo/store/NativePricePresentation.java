/*
 * Turns raw prices into display text for the Arabic (Syria) locale. It reuses
 * `NativeCheckoutContract.price` validation but treats zero as unavailable. An invalid amount or a
 * quantity outside 1..99 produces an "unavailable in this currency" message instead.
 */
package com.melrivo.store;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public final class NativePricePresentation {
  private NativePricePresentation() {
  }

  public static BigDecimal available(Object raw, String currency) {
    BigDecimal amount = NativeCheckoutContract.price(raw, currency);
    return amount == null || amount.signum() <= 0 ? null : amount;
  }

  public static String display(Object raw, String currency) {
    return display(raw, currency, 1);
  }

  public static String display(Object raw, String currency, int quantity) {
    BigDecimal amount = available(raw, currency);
    String symbol = "TRY".equals(currency) ? "ل.ت"
      : "SYP".equals(currency) ? "ل.س"
      : "USD".equals(currency) ? "$" : "";
    if (amount == null || quantity < 1 || quantity > 99) {
      return "السعر غير متوفر بهذه العملة" + (symbol.isEmpty() ? "" : " — " + symbol);
    }
    NumberFormat format = NumberFormat.getNumberInstance(new Locale("ar", "SY"));
    format.setMaximumFractionDigits("USD".equals(currency) ? 2 : 0);
    // Validation caps USD at two decimals and the others at zero, so no rounding is needed.
    // Example: 12.5 × 3 = 37.5 formats without rounding.
    format.setRoundingMode(RoundingMode.UNNECESSARY);
    return format.format(amount.multiply(BigDecimal.valueOf(quantity))) + " " + symbol;
  }
}
