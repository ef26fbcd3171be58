/*
 * Validates raw prices against per-currency rules and sums checkout lines. `price` is the single
 * gate: it accepts a `Number` or `String` in USD, TRY or SYP only. It allows USD up to two decimal
 * places and the others as whole amounts. Every amount must fit within 2^53−1 and survive a round
 * trip through `double`. `quote` and both totals reuse it, so any amount they return meets the
 * same rules. Every failure, including parse errors, yields `null` rather than an exception.
 */
package com.melrivo.store;

import java.math.BigDecimal;
import java.util.List;

public final class NativeCheckoutContract {
  /**
   * 2^53−1, the largest integer a `double` holds exactly; amounts are compared against it in minor
   * units.
   */
  private static final BigDecimal MAX_SAFE_INTEGER = new BigDecimal("9007199254740991");

  private NativeCheckoutContract() {
  }

  /**
   * Example: "12.50" in USD strips to 12.5 (scale 1 ≤ 2), becomes 1250 cents and round-trips
   * through `double`, so 12.5 is returned. "12.345" in USD fails the scale check and returns
   * `null`.
   */
  public static BigDecimal price(Object value, String currency) {
    if (!(value instanceof Number) && !(value instanceof String)) return null;
    if (!"USD".equals(currency) && !"TRY".equals(currency) && !"SYP".equals(currency)) return null;
    try {
      // `stripTrailingZeros` lets "100.0" pass the scale check as 1E+2 (scale −2).
      BigDecimal amount = new BigDecimal(value.toString().trim()).stripTrailingZeros();
      if (amount.signum() < 0) return null;
      int scale = "USD".equals(currency) ? 2 : 0;
      if (amount.scale() > scale || amount.compareTo(MAX_SAFE_INTEGER.movePointLeft(scale)) > 0) {
        return null;
      }
      BigDecimal integral = "USD".equals(currency) ? amount.movePointRight(2) : amount;
      // Throws `ArithmeticException`, caught below, if any fraction remains after shifting to
      // minor units.
      integral.toBigIntegerExact();
      if (integral.compareTo(MAX_SAFE_INTEGER) > 0) return null;
      double approximate = amount.doubleValue();
      if (!Double.isFinite(approximate)
        || BigDecimal.valueOf(approximate).compareTo(amount) != 0) {
        return null;
      }
      if ("USD".equals(currency)) {
        // For USD the cents are recomputed from the `double`, so a value that only looks exact in
        // decimal is still rejected.
        long cents = Math.round(approximate * 100);
        if (cents > 9007199254740991L
          || approximate != cents / 100.0
          || integral.compareTo(BigDecimal.valueOf(cents)) != 0) {
          return null;
        }
      }
      return amount;
    } catch (RuntimeException exception) {
      return null;
    }
  }

  /**
   * Whole amounts come back as `Long` (e.g. TRY 1E+2 → 100), and fractional USD amounts as
   * `BigDecimal`.
   */
  public static Number quote(Object value, String currency) {
    BigDecimal amount = price(value, currency);
    if (amount == null) return null;
    return amount.scale() <= 0 ? amount.longValueExact() : amount;
  }

  public static BigDecimal total(List<Line> lines, String currency) {
    return total(lines, currency, true);
  }

  public static BigDecimal quotedTotal(List<Line> lines, String currency) {
    return total(lines, currency, false);
  }

  /**
   * `requirePositive` separates `total`, which rejects zero-priced lines, from `quotedTotal`,
   * which allows them. Any null line or quantity outside 1..99 voids the whole total.
   */
  private static BigDecimal total(List<Line> lines, String currency, boolean requirePositive) {
    if (lines == null || lines.isEmpty()) return null;
    BigDecimal total = BigDecimal.ZERO;
    for (Line line : lines) {
      if (line == null || line.quantity < 1 || line.quantity > 99) return null;
      BigDecimal amount = price(line.price, currency);
      if (amount == null || requirePositive && amount.signum() <= 0) return null;
      total = total.add(amount.multiply(BigDecimal.valueOf(line.quantity)));
    }
    // A sum of valid prices can still break the limits, so the total is checked again.
    if (price(total, currency) == null) return null;
    return total.stripTrailingZeros();
  }

  /**
   * Unvalidated pair of a raw price and a quantity; `total` applies all the checks.
   */
  public static final class Line {
    public final Object price;
    public final int quantity;

    public Line(Object price, int quantity) {
      this.price = price;
      this.quantity = quantity;
    }
  }
}
