/*
 * Edits a date as three boxed numeric fields, day, month and year, drawn side by side with the
 * label between them. The owning screen passes key states to onKey, which either moves focus on
 * two direction bits or types digits into the focused field, then clamps the day to the month's
 * length. pollChanged reports each edit once and drops the highlight while the picker is not the
 * screen's selected item.
 */
package items;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

import platform.Item;
import platform.Screen;

public final class DatePicker extends Item {
    public String label;
    public int day;
    public int month;
    public int year;
    public int highlightColor;
    public int borderColor;

    /**
     * Field being edited: 0 day, 1 month, 2 year, or -1 while the picker is not selected, in which
     * case no highlight is painted.
     */
    private int focusIndex;
    /**
     * Digits typed into the focused field since focus last moved or the field was completed.
     */
    private int pendingDigits;
    private int dayWidth;
    private int yearWidth;
    private int spacing;
    private int textX;
    private boolean changed;

    public DatePicker(Screen owner, String label) {
        super(owner);
        this.label = label;
        Calendar c = Calendar.getInstance();
        // MONTH is zero-based, so one is added to store months as 1 to 12.
        day = c.get(Calendar.DAY_OF_MONTH);
        month = c.get(Calendar.MONTH) + 1;
        year = c.get(Calendar.YEAR);
        focusIndex = 0;
        highlightColor = 0;
        borderColor = 0;
    }

    @Override
    public final void layout() {
        height = font.lineHeight + 1;
        dayWidth = font.stringWidth("00") + 6;
        yearWidth = font.stringWidth("0000") + 10;
        // The day box sits at x, the month box at x + spacing and the year box at x + 2 * spacing;
        // width 100 and yearWidth 34 give spacing 33, so the year box ends at the item's right
        // edge.
        spacing = (width - yearWidth) >> 1;
        // Centres the label between the day box's left edge and the month box; dayWidth 18,
        // spacing 33 and a 6-pixel label give x + 22, in the gap after the day box.
        textX = x + ((dayWidth + spacing - font.stringWidth(label)) >> 1);
    }

    @Override
    public final boolean onKey(int keys) {
        int digit = -1;
        int d;
        // Screen.handleInput offers keys to the selected item first, so while a picker is selected
        // these two bits change its focus instead of paging the screen.
        if ((keys & 0x40) != 0) {
            moveFocus(-1);
            changed = true;
            return true;
        } else if ((keys & 0x80) != 0) {
            moveFocus(1);
            changed = true;
            return true;
        } else {
            // Matched against the whole key state, so a digit counts only when its bit is the only
            // one set.
            switch (keys) {
                case 1024:
                    digit = 0;
                    break;
                case 2048:
                    digit = 1;
                    break;
                case 4096:
                    digit = 2;
                    break;
                case 8192:
                    digit = 3;
                    break;
                case 16384:
                    digit = 4;
                    break;
                case 32768:
                    digit = 5;
                    break;
                case 65536:
                    digit = 6;
                    break;
                case 131072:
                    digit = 7;
                    break;
                case 262144:
                    digit = 8;
                    break;
                case 524288:
                    digit = 9;
            }

            if (digit != -1) {
                pendingDigits++;

                switch (focusIndex) {
                    case 0:
                        // The first digit replaces the value, and the second is appended and moves
                        // focus on, so 0 then 7 gives day 7.
                        if (pendingDigits == 1) {
                            day = digit;
                        } else if (pendingDigits == 2) {
                            pendingDigits = 0;
                            // 0 and 0 give 0, raised to 1 as the month is.
                            day = Math.max(day * 10 + digit, 1);
                            moveFocus(1);
                        }
                        break;
                    case 1:
                        if (pendingDigits == 1) {
                            month = digit;
                            // This break leaves the switch, so the clamp below runs only after the
                            // second digit: 1 then 5 gives 15, which is clamped to 12.
                            break;
                        } else if (pendingDigits == 2) {
                            pendingDigits = 0;
                            month = month * 10 + digit;
                            moveFocus(1);
                        }

                        month = month < 1 ? 1 : (month > 12 ? 12 : month);
                        break;
                    case 2:
                        if (pendingDigits == 1) {
                            year = digit;
                        } else if (pendingDigits > 4) {
                            pendingDigits = 0;
                            year = digit;
                        } else {
                            year = year * 10 + digit;
                        }
                }

                // Converts to the zero-based month that daysInMonth expects; a month of 0 after
                // one digit passes -1, which gets 31.
                d = daysInMonth(month - 1, year);
                if (day > d) {
                    day = d;
                }

                changed = true;
                return true;
            }
            return false;
        }
    }

    /**
     * Gregorian rule: 2000 is a leap year and 1900 is not.
     */
    private static boolean isLeapYear(int year) {
        return year % 4 == 0 && (year % 400 == 0 || year % 100 != 0);
    }

    private static int daysInMonth(int month, int year) {
        // 1 is February and 3, 5, 8 and 10 are the 30-day months; any other value, out-of-range
        // ones included, gets 31.
        switch (month) {
            case 1:
                return isLeapYear(year) ? 29 : 28;
            case 3:
            case 5:
            case 8:
            case 10:
                return 30;
            default:
                return 31;
        }
    }

    @Override
    public final boolean pollChanged() {
        if (isCurrent()) {
            if (focusIndex == -1) {
                focusIndex = 0;
            }

            // Reports each edit once, so Screen.paint repaints this item for that change only.
            if (changed) {
                changed = false;
                return true;
            }
        } else {
            focusIndex = -1;
        }

        return false;
    }

    @Override
    public final void paint(Graphics g) {
        g.setColor(borderColor);
        g.drawRect(x + 1, y, dayWidth - 2, height - 1);
        if (focusIndex == 0) {
            g.setColor(highlightColor);
            g.fillRect(x + 2, y + 1, dayWidth - 3, height - 2);
        }

        String dayString = padTwoDigits(day);
        font.drawString(g, x + ((dayWidth - font.stringWidth(dayString)) >> 1), y, dayString);
        // The label is drawn again after the month below, acting as a separator between the
        // fields.
        font.drawString(g, textX, y, label);
        g.setColor(borderColor);
        g.drawRect(x + spacing + 1, y, dayWidth - 2, height - 1);
        if (focusIndex == 1) {
            g.setColor(highlightColor);
            g.fillRect(x + spacing + 2, y + 1, dayWidth - 3, height - 2);
        }

        String monthString = padTwoDigits(month);
        font.drawString(g, x + spacing + ((dayWidth - font.stringWidth(monthString)) >> 1), y, monthString);
        font.drawString(g, textX + spacing, y, label);
        g.setColor(borderColor);
        g.drawRect(x + (spacing << 1), y, yearWidth - 1, height - 1);
        if (focusIndex == 2) {
            g.setColor(highlightColor);
            g.fillRect(x + (spacing << 1) + 1, y + 1, yearWidth - 2, height - 2);
        }

        String yearString = Integer.toString(year);
        font.drawString(g, x + (spacing << 1) + ((yearWidth - font.stringWidth(yearString)) >> 1), y, yearString);
    }

    private void moveFocus(int direction) {
        pendingDigits = 0;
        focusIndex += direction;
        // Wraps in both directions: 0 with -1 gives 2, 2 with +1 gives 0, and -1 with +1 gives 0.
        focusIndex = focusIndex < 0 ? 2 : focusIndex % 3;
    }

    /**
     * 7 becomes "07" and 12 stays "12".
     */
    private static String padTwoDigits(int num) {
        String numString = Integer.toString(num);
        return num < 10 ? "0" + numString : numString;
    }
}
