/*
 * Plain holder for the fields MrzParser.parse reads from one MRZ.
 */
package it.brimeto.brimeto.mrz;

public class MrzRecord {
    public char code1;
    public String documentNumber, surname, givenNames, issuingCountry, nationality;
    public MrzDate dateOfBirth, expirationDate;
}
