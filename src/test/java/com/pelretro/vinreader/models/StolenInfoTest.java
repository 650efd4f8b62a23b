/*
 * Checks how StolenInfo reads the Europe service's XML fields and the Africa service's JSON into a
 * stolen code and name/value rows. It also checks how StolenManager merges the two answers from
 * StolenVehicleServices and how VinSession asks for them. Each network test waits on an
 * AtomicReference filled by the callback, and the tests rely on which VIN each service lists.
 */
package com.pelretro.vinreader.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelretro.vinreader.Phone;
import com.pelretro.vinreader.managers.StolenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StolenVehicleServices;

@RunWith(RobolectricTestRunner.class)
public class StolenInfoTest {

    private static List<String> rows(StolenInfo info) {
        List<String> rows = new ArrayList<>();
        // Rows keep the order getInfoTuples gives, so the list comparisons below also check order.
        for (StolenInfo.Tuple tuple : info.getInfoTuples())
            rows.add(tuple.name + ": " + tuple.value);
        return rows;
    }

    @Test
    public void theEuropeAnswerIsReadFromItsXmlFields() {
        HashMap<String, String> xml = new HashMap<>();
        xml.put("code", "6");
        xml.put("message", "found");
        xml.put("plate", "FV 318 KP");
        xml.put("dstolen", "2023-11-20");
        StolenInfo info = new StolenInfo(xml);

        assertTrue(info.carIsStolen());
        // The message field becomes no row: code 6 with a plate and a date gives exactly these two
        // rows.
        assertEquals(List.of("License plate: FV 318 KP", "Date stolen: 2023-11-20"), rows(info));

        xml.put("code", "5");
        assertTrue("unconfirmed counts as stolen", new StolenInfo(xml).carIsStolen());
        xml.put("code", "1");
        assertTrue(new StolenInfo(xml).carIsNotStolen());
        // Code 3 is neither stolen nor not stolen, and an unlisted number such as 42 falls back to
        // eUnknown.
        xml.put("code", "3");
        StolenInfo invalid = new StolenInfo(xml);
        assertFalse(invalid.carIsStolen());
        assertFalse(invalid.carIsNotStolen());
        assertEquals(StolenInfo.StolenInfoCode.eUnknown, StolenInfo.StolenInfoCode.fromInt(42));
    }

    @Test
    public void theAfricaAnswerIsReadFromItsJsonFields() throws Exception {
        StolenInfo stolen = new StolenInfo(new JSONObject("{\"result\":\"Stolen\",\"reg_number\":\"GP 77\",\"case_number\":\"CAS 88\",\"police_station\":\"Hillbrow\"}"));
        // A "Stolen" result is stored as the raw value of eFoundInternally; rows come in plate,
        // result, case number, police station order.
        assertEquals(StolenInfo.StolenInfoCode.eFoundInternally.getRawValue(), stolen.codeInt);
        assertEquals(List.of("License plate: GP 77", "Result: Stolen", "Police Case Number: CAS 88", "Police Station: Hillbrow"), rows(stolen));

        assertTrue(new StolenInfo(new JSONObject("{\"result\":\"Recovered\"}")).carIsNotStolen());
        // A result other than Stolen, or no result field at all, reads as not stolen.
        assertTrue(new StolenInfo(new JSONObject("{}")).carIsNotStolen());
    }

    private static AtomicReference<StolenInfo> asked(String vin) {
        AtomicReference<StolenInfo> answer = new AtomicReference<>();
        StolenManager.sharedManager().checkVin(vin, true, true, new StolenManager.StolenInfoCallback() {
            @Override
            public void finished(StolenInfo result) {
                // A null result becomes an empty StolenInfo so the waiter's non-null condition
                // still ends; error does nothing and leaves the reference empty.
                answer.set(result != null ? result : new StolenInfo());
            }

            @Override
            public void error(IOException exception) {
            }
        });
        return answer;
    }

    private static StolenInfo check(String vin) throws Exception {
        StolenVehicleServices.start();
        AtomicReference<StolenInfo> answer = asked(vin);
        // Returns only once the callback has stored an answer.
        Phone.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void aStolenAnswerWinsOverANotFoundOne() throws Exception {
        // Listed by the Africa service only: the Europe "not found" gives way, whichever came first.
        StolenInfo merged = check("AHTBB3QD001234567");
        assertEquals("Stolen", merged.rslt);
        assertTrue(rows(merged).contains("Police Station: Hillbrow"));

        // Listed by neither: the Africa "No data found" gives way to the Europe answer, which has
        // no rows.
        StolenInfo nothing = check("VF1AAAAA012345678");
        assertNull(nothing.rslt);
        assertTrue(nothing.getInfoTuples().isEmpty());
    }

    @Test
    public void checksThatOverlapEachGetTheirOwnAnswer() throws Exception {
        StolenVehicleServices.start();
        // Both checks start before either answer comes back, so the manager has two in flight at
        // once, and each callback must still get its own VIN's rows.
        AtomicReference<StolenInfo> italian = asked("ZFA19900000912345");
        AtomicReference<StolenInfo> african = asked("AHTBB3QD001234567");
        Phone.waitFor(() -> italian.get() != null && african.get() != null);

        assertTrue(rows(italian.get()).contains("License plate: FV 318 KP"));
        assertTrue(rows(african.get()).contains("Police Station: Hillbrow"));
    }

    @Test
    public void theScanChecksEachFullVinOnce() throws Exception {
        StolenVehicleServices.start();
        VinSession session = new VinSession("Fiat");
        session.save();
        // The first VIN has 17 characters; the second is one short, at 16.
        VinResult full = session.createVinResult(BigInteger.valueOf(0x7E0), "Engine", "ZFA19900000912345", "VIN");
        VinResult cut = session.createVinResult(BigInteger.valueOf(0x7E8), "Body", "ZFA1990000091234", "VIN");
        AtomicReference<StolenInfo> answer = new AtomicReference<>();
        StolenManager.StolenInfoCallback callback = new StolenManager.StolenInfoCallback() {
            @Override
            public void finished(StolenInfo result) {
                answer.set(result);
            }

            @Override
            public void error(IOException exception) {
            }
        };

        // The cut VIN goes first and both share one callback; the first answer stored must still
        // be a stolen one, and the cut result ends up with no stolen info.
        session.checkStolen(cut, callback);
        session.checkStolen(full, callback);
        Phone.waitFor(() -> answer.get() != null);

        assertTrue(answer.get().carIsStolen());
        List<VinResult> stored = session.vinResults();
        assertTrue(stored.get(0).stolenInfo.carIsStolen());
        assertNull(stored.get(1).stolenInfo);
    }
}
