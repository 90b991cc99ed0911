/* Stand-in for the Newland ME SDK's EmvTransInfo: what an EMV run read from the presented IC card and the terminal. */
package com.newland.mtype.module.common.emv;

import com.jalsafen.stub.CardHolder;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Card fields come from the TLV data CardHolder supplies, or fixed defaults when a tag is absent.
 * Terminal fields such as currency, country, TVR and capabilities are constants. Without a card
 * 9F26, the cryptogram is the first 8 bytes of a SHA-1 over track 2, amount, date, unpredictable
 * number and a process-wide counter, not one computed by the card as in EMV.
 */
public class EmvTransInfo {
    private static int atc;
    private final TLVPackage card = new TLVPackage();
    private final String track2;
    private final String amount;
    private final String date;
    private final byte[] unpredictable = new byte[4];
    private final byte[] counter;
    private final byte[] cryptogram;
    private final String serial;

    EmvTransInfo(BigDecimal amount, String serial) {
        if (CardHolder.icData() != null) card.unpack(CardHolder.hex(CardHolder.icData()));
        this.track2 = CardHolder.track2().replace('=', 'D');
        this.amount = String.format("%012d", amount.movePointRight(2).longValue());
        this.date = new SimpleDateFormat("yyMMdd").format(new Date());
        this.serial = serial;
        new SecureRandom().nextBytes(unpredictable);
        synchronized (EmvTransInfo.class) {
            atc++;
            counter = new byte[] {(byte) (atc >> 8), (byte) atc};
        }
        byte[] ac;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update((track2 + this.amount + date).getBytes());
            md.update(unpredictable);
            md.update(counter);
            ac = md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        cryptogram = new byte[8];
        System.arraycopy(ac, 0, cryptogram, 0, 8);
    }

    private byte[] cardValue(int tag, String dflt) {
        byte[] v = card.getValue(tag);
        return v != null ? v : CardHolder.hex(dflt);
    }

    public byte[] getAppCryptogram() { return card.getValue(0x9F26) != null ? card.getValue(0x9F26) : cryptogram; }
    public byte getCryptogramInformationData() { return cardValue(0x9F27, "80")[0]; }
    public byte[] getIssuerApplicationData() { return cardValue(0x9F10, "07010103A00000010A010000000000"); }
    public byte[] getUnpredictableNumber() { return unpredictable; }
    public byte[] getAppTransactionCounter() { return card.getValue(0x9F36) != null ? card.getValue(0x9F36) : counter; }
    public byte[] getTerminalVerificationResults() { return CardHolder.hex("0000000000"); }
    public String getTransactionDate() { return date; }
    public Integer getTransactionType() { return 0; }
    public String getAmountAuthorisedNumeric() { return amount; }
    public String getAmountOtherNumeric() { return "000000000000"; }
    public String getTransactionCurrencyCode() { return "0156"; }
    public String getTerminalCountryCode() { return "0156"; }
    public byte[] getApplicationInterchangeProfile() { return cardValue(0x82, "7C00"); }
    public byte[] getTerminal_capabilities() { return CardHolder.hex("E0E1C8"); }
    public byte[] getCvmRslt() { return CardHolder.hex("020000"); }
    public String getTerminalType() { return "22"; }
    public String getInterface_device_serial_number() { return serial; }
    public byte[] getDedicatedFileName() { return cardValue(0x84, "A000000333010101"); }
    public byte[] getAid_card() { return cardValue(0x4F, "A000000333010101"); }
    public byte[] getAppVersionNumberTerminal() { return CardHolder.hex("0020"); }
    public byte[] getTransactionSequenceCounter() { return counter; }
    public byte[] getTransaction_status_information() { return CardHolder.hex("E800"); }
    public String getApplication_label() { byte[] v = card.getValue(0x50); return v != null ? new String(v) : "PBOC DEBIT"; }
    public String getCardSequenceNumber() { return Dump.getHexDump(cardValue(0x5F34, "01")).replace(" ", ""); }
    public String getCardExpirationDate() { return CardHolder.expiry(); }

    /** Track 2 equivalent data, packed BCD with D as separator and F to fill. */
    public byte[] getTrack_2_eqv_data() { return CardHolder.hex(track2.length() % 2 == 0 ? track2 : track2 + "F"); }
}
