/*
 * Drives the app's card transactions end to end against a local StubServer, going through the real
 * request handlers, the ISO 8583 MessageBuilder and the Iso8583Parser. Before each test, signIn
 * registers and logs in a ledger user, fetches the terminal, shop and master key, signs the
 * terminal in and derives the PIN and MAC keys; every later helper depends on that state. Tests
 * build a UnionPayBean through the card() and bean() helpers and send it with send() or trans().
 * They then check both the phone-level reply code and the ISO response code, and sometimes the
 * ledger directly.
 */
package com.jalsafen.utils.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.jalsafen.stub.CardHolder;
import com.jalsafen.stub.PosMac;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.stubserver.StubServer;
import com.jalsafen.utils.client.base.GenericBase;
import com.jalsafen.utils.client.base.Iso8583MessageBase;
import com.jalsafen.utils.client.bean.request.RequestGetRecAmountBean;
import com.jalsafen.utils.client.bean.request.RequestGetSignBean;
import com.jalsafen.utils.client.bean.request.RequestSignPicBean;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.request.RequestUpdateParamBean;
import com.jalsafen.utils.client.bean.response.ResponseGetRecAmountBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.bean.response.ResponseUpdateParamBean;
import com.jalsafen.utils.client.operation.BalanceSearchHandler;
import com.jalsafen.utils.client.operation.CreditCardPayBackHandler;
import com.jalsafen.utils.client.operation.MobileRechargeHandler;
import com.jalsafen.utils.client.operation.RechargeAmountHandler;
import com.jalsafen.utils.client.operation.SignHandler;
import com.jalsafen.utils.client.operation.SignPicHandler;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.client.operation.UpdateParamsHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.IsoMessage;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TlvEntry2;
import com.jalsafen.utils.iso8583.codec.TlvParser2;
import com.jalsafen.utils.iso8583.codec.TransType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

/**
 * The card jobs through the app's own handlers, ISO 8583 builder and parser, against the
 * stand-in server on loopback: the app's terminal signs in, takes the keys as a reader would
 * (under the master key), and MACs and PIN blocks are made with them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardJobsTest {
    /**
     * Card number used by every card() call; card() appends a fixed suffix to it to form the
     * presented track data.
     */
    private static final String CARD = "6222020200112233449";
    private StubServer server;
    private Ledger.Session session;
    private String terminal;
    private String shop;
    private byte[] pinKey;
    private byte[] macKey;
    /**
     * The lambda reads macKey when it is called, not when it is created, so it MACs with the key
     * signIn derives even though the field is initialised first.
     */
    private final TextConverter reader = hex -> PosMac.macOfHex(macKey, hex);

    @Before
    public void signIn() throws Exception {
        server = StubServer.start();
        server.pointAppHere();
        server.ledger().register("13800000001", "pass1");
        session = server.ledger().login("13800000001", "pass1");

        // The parameter update must come first: it supplies the terminal and shop codes that
        // bean() stamps on every message, including the sign-in just below.
        RequestUpdateParamBean params = login(new RequestUpdateParamBean());
        params.setData("SN-0001", "1");
        ResponseUpdateParamBean p = new UpdateParamsHandler().send(params);
        assertEquals("00", p.responseCode);
        terminal = p.terminalCode;
        shop = p.shopCode;

        UnionPayBean b = bean("000001");
        b.setMsgTypeCode("00");
        b.setNetMngInfoCode("001");
        // Sign-in is sent without a MAC converter because no MAC key exists yet.
        UnionPayBean r = trans(TransType.SIGN_IN, b, null);
        assertEquals("00", r.getResponseCode());
        byte[] master = CardHolder.hex(p.masterKeyValue);
        String keys = r.getSwitchingData();
        // The switching data carries both key values: characters 0 to 32 and 40 to 72 are each 16
        // bytes of hex, run through CardHolder.des under the master key; characters 32 to 40 are
        // skipped.
        pinKey = CardHolder.des(master, CardHolder.hex(keys.substring(0, 32)), false);
        macKey = CardHolder.des(master, CardHolder.hex(keys.substring(40, 72)), false);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void saleIsRecordedBalanceDropsAndVoidTakesItBack() throws Exception {
        UnionPayBean sale = trans(TransType.PURCHASE, card("000002", "000000012345", "123456"), reader);
        assertEquals("00", sale.getResponseCode());
        // Each balance query uses its own trace number, so a query never reuses the sale's trace.
        assertEquals(Ledger.NEW_CARD_BALANCE - 12345, balance("000003"));

        UnionPayBean v = card("000004", "000000012345", "123456");
        v.setProcessCode("200000");
        v.setMsgTypeCode("23");
        // The void refers to the sale through the sale's retrieval reference number.
        v.setRetrievalReferenceNumber(sale.getRetrievalReferenceNumber());
        assertEquals("00", trans(TransType.PURCHASE_VOID, v, reader).getResponseCode());
        assertEquals(Ledger.NEW_CARD_BALANCE, balance("000005"));

        List<Ledger.Txn> txns = server.ledger().txns(session.user);
        // Entry 0 is the sale, now marked VOIDED; the void is the second-last entry, so exactly
        // one entry follows it, and that can only come from the final balance query.
        assertEquals("VOIDED", txns.get(0).status);
        assertEquals("VOID", txns.get(txns.size() - 2).type);
        // a second void of the same sale is refused
        assertEquals("12", trans(TransType.PURCHASE_VOID, v, reader).getResponseCode());
    }

    @Test
    public void reversalGivesTheMoneyBackOnce() throws Exception {
        assertEquals("00", trans(TransType.PURCHASE, card("000007", "000000002000", "123456"), reader)
                .getResponseCode());
        // The reversal is built by hand rather than through build(). It repeats the sale's trace
        // 000007 and amount 2000 so the server can match it to that sale.
        IsoMessage reversal = new IsoMessage();
        reversal.setField(0, "0400");
        reversal.setField(3, "000000");
        reversal.setField(4, "000000002000");
        reversal.setField(11, "000007");
        reversal.setField(35, CardHolder.track2());
        reversal.setField(41, terminal);
        reversal.setField(42, shop);
        reversal.setField(601, "22");
        RequestTransBean req = login(new RequestTransBean());
        req.setData(reversal.pack(reader));
        assertEquals("00", Iso8583Parser.parse(new TransHandler().send(req).msg8583, reader).getResponseCode());
        assertEquals(Ledger.NEW_CARD_BALANCE, server.ledger().existingCard(CARD).balance);
        assertEquals("REVERSED", server.ledger().txns(session.user).get(0).status);
        // The same packed reversal is sent again and refused with "12", so the money comes back
        // only once.
        assertEquals("12", Iso8583Parser.parse(new TransHandler().send(req).msg8583, reader).getResponseCode());
    }

    @Test
    public void icPublicKeysAreListedThenDownloadedWithTheirChecksum() throws Exception {
        UnionPayBean q = bean(null);
        q.setMsgTypeCode("00");
        q.setNetMngInfoCode("372");
        q.setSwitchingData("313030");
        // The reply is expected to start with "31" and be followed by TLV entries that list the
        // key indexes.
        String list = trans(TransType.IC_PK_PARAM_QUERY, q, null).getSwitchingData();
        assertEquals("31", list.substring(0, 2));
        List<TlvEntry2> indexes = TlvParser2.parse(list.substring(2));
        assertEquals(9, indexes.size());

        UnionPayBean d = bean(null);
        d.setMsgTypeCode("00");
        d.setNetMngInfoCode("370");
        // The first two listed values are sent back under tags 9F06 and 9F22 to pick one key for
        // download.
        d.setSwitchingData("9F0605" + indexes.get(0).getValue() + "9F2201" + indexes.get(1).getValue());
        String key = trans(TransType.IC_PK_PARAM_DOWNLOAD, d, null).getSwitchingData();
        Map<String, TlvEntry2> k = TlvParser2.parseToMap(key.substring(2));
        // The checksum is SHA-1 over the byte values of 9F06, 9F22, DF02 and DF04 joined in that
        // order, and must equal the DF03 value in hex.
        byte[] sum = MessageDigest.getInstance("SHA-1").digest(IsoUtils.hexStringToBytes(k.get("9F06").getValue()
                + k.get("9F22").getValue() + k.get("DF02").getValue() + k.get("DF04").getValue()));
        assertEquals(IsoUtils.bytesToHex(sum), k.get("DF03").getValue());
    }

    @Test
    public void settlementAgreesOnTheUnsettledSalesOnce() throws Exception {
        trans(TransType.PURCHASE, card("000002", "000000012345", "123456"), reader);
        UnionPayBean settle = bean("000003");
        settle.setMsgTypeCode("22");
        settle.setCurrencyCode("156");
        // Field 48 carries the sale's amount 000000012345 followed by 001, right-padded with zeros
        // to 62 characters.
        settle.setAdditionalData48(IsoUtils.padRightZeros("000000012345001", 62));
        // The first settlement's field 48 ends in '1'. Sending the identical request again ends in
        // '2', because those sales are already settled.
        assertEquals('1', lastOf(trans(TransType.SETTLE, settle, reader).getAdditionalData48()));
        assertEquals('2', lastOf(trans(TransType.SETTLE, settle, reader).getAdditionalData48()));
    }

    /**
     * Returns the last character; an empty string throws StringIndexOutOfBoundsException.
     */
    private static char lastOf(String s) {
        return s.charAt(s.length() - 1);
    }

    @Test
    public void refusalsCarryTheCodesTheAppKnows() throws Exception {
        // A sale with the correct PIN runs before the refusals, and its result is not checked.
        trans(TransType.PURCHASE, card("000002", "000000000100", "123456"), reader);
        assertEquals("55", trans(TransType.PURCHASE, card("000003", "000000000100", "999999"), reader)
                .getResponseCode());
        assertEquals("61", trans(TransType.PURCHASE, card("000004", "000099999900", "123456"), reader)
                .getResponseCode());
        byte[] wrong = CardHolder.hex("00112233445566778899AABBCCDDEEFF");
        // The request is MACed with a different key. The reply comes back as phone-level "00" but
        // ISO code "A0", and trans parses it with that same wrong-key converter.
        UnionPayBean badMac = trans(TransType.PURCHASE, card("000005", "000000000100", "123456"),
                hex -> PosMac.macOfHex(wrong, hex));
        assertEquals("A0", badMac.getResponseCode());
        UnionPayBean stranger = card("000006", "000000000100", "123456");
        // A terminal id the server never issued gets "97".
        stranger.setCardAcceptorTerminalId("99999999");
        assertEquals("97", trans(TransType.PURCHASE, stranger, reader).getResponseCode());
    }

    @Test
    public void replyWithAnotherMacIsRejectedByTheParser() throws Exception {
        byte[] reply = send(new TransHandler(), TransType.PURCHASE,
                card("000002", "000000000100", "123456"), reader).msg8583;
        try {
            // A converter that always returns zeros cannot reproduce the server's MAC, so the
            // parser throws and reports field 64, the ISO 8583 MAC field.
            Iso8583Parser.parse(reply, hex -> "0000000000000000");
            fail();
        } catch (ItemIndexException e) {
            assertEquals(64, e.index);
        }
    }

    @Test
    public void expiredSessionIsAnsweredOnThePhoneLevel() throws Exception {
        server.ledger().logout(session.loginKey);
        // send() is used instead of trans() because trans() would fail on its phone-level "00"
        // assertion; here the envelope itself answers "01".
        ResponseTransBean r = send(new TransHandler(), TransType.PURCHASE,
                card("000002", "000000000100", "123456"), reader);
        assertEquals("01", r.responseCode);
    }

    @Test
    public void repaymentRechargeAndSignatureUpload() throws Exception {
        String creditCard = "6225880137000003";
        // The target card must be flagged as a credit card before the repayment.
        server.ledger().card(creditCard, null).credit = true;
        UnionPayBean repay = card("000002", "000000050000", "123456");
        repay.setProcessCode("003000");
        // For a repayment, field 48 holds the card being paid off, while the track data still
        // comes from CARD.
        repay.setAdditionalData48(creditCard);
        ResponseTransBean r = send(new CreditCardPayBackHandler(), TransType.CREDIT_CARD_PAY, repay, reader);
        UnionPayBean repaid = Iso8583Parser.parse(r.msg8583, reader);
        assertEquals("00", repaid.getResponseCode());
        assertEquals(Ledger.NEW_CARD_BALANCE + 50000, server.ledger().existingCard(creditCard).balance);

        RequestGetRecAmountBean quote = login(new RequestGetRecAmountBean());
        quote.setData("13912345678", "50");
        ResponseGetRecAmountBean q = new RechargeAmountHandler().send(quote);
        assertEquals("00", q.returnCode);
        UnionPayBean recharge = card("000003", "000000005000", "123456");
        recharge.setProcessCode("003000");
        r = send(new MobileRechargeHandler(), TransType.MOBILE_CHARGE, recharge, reader);
        assertEquals("00", Iso8583Parser.parse(r.msg8583, reader).getResponseCode());
        // CARD paid for both the 50000 repayment and the 5000 recharge, so its balance drops by
        // both.
        assertEquals(Ledger.NEW_CARD_BALANCE - 50000 - 5000, server.ledger().existingCard(CARD).balance);

        UnionPayBean sign = bean("000004");
        sign.setRetrievalReferenceNumber(repaid.getRetrievalReferenceNumber());
        sign.setAmount("000000050000");
        sign.setSwitchingData("0A0B0C0D");
        RequestSignPicBean pic = login(new RequestSignPicBean());
        // The signature message is built without a MAC; the converter passed is null.
        pic.setData(build(TransType.SIGNATURE, sign, null), "3000");
        assertEquals("00", Iso8583Parser.parse(new SignPicHandler().send(pic).msg8583, null).getResponseCode());
        RequestGetSignBean get = login(new RequestGetSignBean());
        get.setData(repaid.getRetrievalReferenceNumber());
        // The signature is fetched back by the repayment's retrieval reference number and must
        // match the uploaded bytes exactly.
        assertEquals("0A0B0C0D", IsoUtils.bytesToHex(new SignHandler().send(get).signpic));
    }

    // ---- helpers: what the card screens do ----

    private long balance(String trace) throws Exception {
        // A balance query sends no amount but still presents the card and its PIN.
        UnionPayBean b = card(trace, null, "123456");
        b.setProcessCode("310000");
        b.setMsgTypeCode("01");
        ResponseTransBean r = send(new BalanceSearchHandler(), TransType.BALANCE, b, reader);
        String f54 = Iso8583Parser.parse(r.msg8583, reader).getAdditionalAmount();
        assertNotEquals(null, f54);
        // The balance is the last 12 digits of field 54. For example, a field ending in
        // 000000012345 parses to 12345.
        return Long.parseLong(f54.substring(f54.length() - 12));
    }

    /**
     * Base message for every transaction: trace, terminal and shop from signIn, batch 000001 and
     * operator "01 " with its trailing space. Pass a null trace when the message needs none.
     */
    private UnionPayBean bean(String trace) {
        UnionPayBean b = new UnionPayBean();
        b.setSystemsTraceAuditNumber(trace);
        b.setCardAcceptorTerminalId(terminal);
        b.setCardAcceptorId(shop);
        b.setBatchNo("000001");
        b.setOperator("01 ");
        return b;
    }

    private UnionPayBean card(String trace, String amount, String pin) {
        // The card is presented again on every call, so the PIN block below is made from this
        // call's PIN. For example, "999999" yields a block the server refuses.
        CardHolder.present(CARD + "D2512101", pin, null);
        UnionPayBean b = bean(trace);
        b.setProcessCode("000000");
        b.setAmount(amount);
        b.setPosEntryModeCode("021");
        b.setPosConditionCode("00");
        b.setTrack2(CardHolder.track2());
        b.setCurrencyCode("156");
        // The PIN block is encrypted under pinKey, so card() must not be called before signIn has
        // set that key.
        b.setPin(IsoUtils.bytesToHex(CardHolder.encryptedPinBlock(pinKey)));
        b.setSecurityControlInfo("2600000000000000");
        b.setMsgTypeCode("22");
        b.setNetMngInfoCode("000");
        return b;
    }

    /**
     * A null mac builds the message without a MAC.
     */
    private static byte[] build(TransType type, UnionPayBean b, TextConverter mac) throws Exception {
        Iso8583Message m = new Iso8583Message();
        m.setIsoData(type);
        m.setUnionPay(b);
        return MessageBuilder.buildMessage(m, mac);
    }

    /**
     * Asserts the phone-level "00" first, then parses the ISO reply with the same converter that
     * MACed the request. A card-level refusal therefore still passes that first assertion.
     */
    private UnionPayBean trans(TransType type, UnionPayBean b, TextConverter mac) throws Exception {
        ResponseTransBean r = send(new TransHandler(), type, b, mac);
        assertEquals("00", r.responseCode);
        return Iso8583Parser.parse(r.msg8583, mac);
    }

    /**
     * Wraps the packed ISO message in a login-stamped RequestTransBean and sends it through the
     * given handler. Any handler typed on these request and response beans fits.
     */
    private ResponseTransBean send(GenericBase<ResponseTransBean, RequestTransBean> handler, TransType type,
            UnionPayBean b, TextConverter mac) throws Exception {
        RequestTransBean req = login(new RequestTransBean());
        req.setData(build(type, b, mac));
        return handler.send(req);
    }

    /**
     * Copies the ledger session's operator code, login key and MAC key onto any request, so every
     * request runs under the session opened in signIn. After logout these values are stale.
     */
    private <T extends Iso8583MessageBase> T login(T req) {
        req.operatorCode = session.operatorCode;
        req.loginKey = session.loginKey;
        req.macKey = session.macKey;
        req.field5 = "device-uid";
        return req;
    }
}
