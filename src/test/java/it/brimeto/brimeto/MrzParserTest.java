/*
 * Checks MrzParser on machine-readable zone text with plain JUnit. The cases cover a two-line
 * passport, a three-line identity card, filler handling, tolerance of blanks and CRLF, and
 * rejection of text with the wrong shape. Each test parses a string and compares the fields of the
 * returned MrzRecord, with dates compared as day/month/two-digit year through assertDate.
 */
package it.brimeto.brimeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.brimeto.brimeto.mrz.MrzParser;
import it.brimeto.brimeto.mrz.MrzRecord;

import org.junit.Test;

/** The MRZ rules Join and Join_ocr fill their forms with (plain JUnit). */
public class MrzParserTest {

    /**
     * A two-line passport with 44 characters per line; its YYMMDD dates 740812 and 120415 are
     * expected back as 12/8/74 and 15/4/12.
     */
    static final String TD3 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\n"
            + "L898902C36UTO7408122F1204159ZE184226B<<<<<10";

    @Test
    public void passportGivesNamesNumberCodesAndDates() {
        MrzRecord r = MrzParser.parse(TD3);
        assertEquals('P', r.code1);
        assertEquals("ERIKSSON", r.surname);
        assertEquals("ANNA MARIA", r.givenNames);
        assertEquals("L898902C3", r.documentNumber);
        assertEquals("UTO", r.issuingCountry);
        assertEquals("UTO", r.nationality);
        assertDate(12, 8, 74, r.dateOfBirth);
        assertDate(15, 4, 12, r.expirationDate);
    }

    @Test
    public void fillersBecomeSpacesOrAreDropped() {
        MrzRecord r = MrzParser.parse("P<D<<DE<LA<CRUZ<<ERIKA<<<<<<<<<<<<<<<<<<<<<<\n"
                + "C01X00T<<0D<<6408125F2702283<<<<<<<<<<<<<<<4");
        // The country field D<< loses its fillers, while single fillers inside a name, as in
        // DE<LA<CRUZ, become spaces.
        assertEquals("D", r.issuingCountry);
        assertEquals("D", r.nationality);
        assertEquals("DE LA CRUZ", r.surname);
        assertEquals("ERIKA", r.givenNames);
        assertEquals("C01X00T", r.documentNumber);
        r = MrzParser.parse("P<ITAROSSI<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\n"
                + "YA12345670ITA8503121M3001013<<<<<<<<<<<<<<04");
        assertEquals("ROSSI", r.surname);
        // A name zone with nothing after the << separator yields an empty string for the given
        // names.
        assertEquals("", r.givenNames);
    }

    @Test
    public void identityCardReadsItsThreeLines() {
        // Identity cards use three 30-character lines, with the name on the third line.
        MrzRecord r = MrzParser.parse("I<UTOD231458907<<<<<<<<<<<<<<<\n"
                + "7408122F1204159UTO<<<<<<<<<<<6\nERIKSSON<<ANNA<MARIA<<<<<<<<<<");
        assertEquals('I', r.code1);
        assertEquals("D23145890", r.documentNumber);
        assertEquals("UTO", r.issuingCountry);
        assertEquals("UTO", r.nationality);
        assertEquals("ERIKSSON", r.surname);
        assertEquals("ANNA MARIA", r.givenNames);
        assertDate(12, 8, 74, r.dateOfBirth);
        assertDate(15, 4, 12, r.expirationDate);
    }

    @Test
    public void textOfAFileWithBlanksAndCrLfIsRead() {
        // Leading blanks, a space before each line break and CRLF endings are all accepted.
        assertEquals("L898902C3", MrzParser.parse("  " + TD3.replace("\n", " \r\n") + "\r\n").documentNumber);
    }

    @Test
    public void otherTextIsRejected() {
        // Rejected inputs are empty text, a plain word, a lone first line, a passport missing its
        // first character, a passport with an extra line, and an identity card without its name
        // line; each must raise IllegalArgumentException.
        String[] bad = {"", "HELLO", TD3.substring(0, 44), TD3.substring(1), TD3 + "\n" + TD3.substring(0, 44),
                "I<UTOD231458907<<<<<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<6"};
        for (String text : bad) {
            try {
                MrzParser.parse(text);
                fail("accepted: " + text);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    private static void assertDate(int day, int month, int year, it.brimeto.brimeto.mrz.MrzDate d) {
        // Joining the three parts into one string shows all of them in a single failure message.
        assertEquals(day + "/" + month + "/" + year, d.day + "/" + d.month + "/" + d.year);
    }
}
