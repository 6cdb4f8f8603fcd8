/*
 * Splits an MRZ into lines and picks the TD3 or TD1 layout by line count and length. It then
 * copies fixed character ranges into an MrzRecord, turning the filler '<' into spaces.
 */
package it.brimeto.brimeto.mrz;

// Reads the machine-readable zone (ICAO 9303) of a passport (TD3: 2 lines of 44) or an identity card (TD1: 3 lines of 30).
public class MrzParser {
    public static MrzRecord parse(String mrz) {
        // Whitespace around each line break is dropped, so indented or CRLF text still yields
        // lines of exactly 44 or 30 characters.
        String[] l = mrz.trim().split("\\s*\n\\s*");
        MrzRecord r = new MrzRecord();
        if (l.length == 2 && l[0].length() == 44 && l[1].length() == 44) {
            names(r, l[0].substring(5));
            r.documentNumber = text(l[1], 0, 9);
            r.nationality = text(l[1], 10, 13);
            r.dateOfBirth = new MrzDate(l[1].substring(13, 19));
            r.expirationDate = new MrzDate(l[1].substring(21, 27));
        } else if (l.length == 3 && l[0].length() == 30 && l[1].length() == 30 && l[2].length() == 30) {
            r.documentNumber = text(l[0], 5, 14);
            r.dateOfBirth = new MrzDate(l[1].substring(0, 6));
            r.expirationDate = new MrzDate(l[1].substring(8, 14));
            r.nationality = text(l[1], 15, 18);
            names(r, l[2]);
        } else {
            throw new IllegalArgumentException("Not a TD3 or TD1 MRZ");
        }
        // The document code and the issuing country sit at the same places in both layouts, so
        // they are read once after the branch.
        r.code1 = l[0].charAt(0);
        r.issuingCountry = text(l[0], 2, 5);
        return r;
    }

    // The name field: SURNAME<<GIVEN<NAMES<<<...
    private static void names(MrzRecord r, String field) {
        // With no "<<" the whole field is the surname and givenNames is empty. Otherwise,
        // AB<<CD<EF<<< gives surname AB and given names CD EF.
        int sep = field.indexOf("<<");
        r.surname = text(field, 0, sep < 0 ? field.length() : sep);
        r.givenNames = sep < 0 ? "" : text(field, sep + 2, field.length());
    }

    private static String text(String s, int from, int to) {
        return s.substring(from, to).replace('<', ' ').trim();
    }
}
