package it.brimeto.brimeto.mrz;

// An MRZ date (YYMMDD); year keeps the MRZ's two digits.
public class MrzDate {
    public final int day, month, year;

    /**
     * Needs at least six digits: "900305" gives year 90, month 3, day 5.
     */
    MrzDate(String yymmdd) {
        year = Integer.parseInt(yymmdd.substring(0, 2));
        month = Integer.parseInt(yymmdd.substring(2, 4));
        day = Integer.parseInt(yymmdd.substring(4, 6));
    }
}
