/*
 * Checks value rules of the app_data models. A meter group's equality must not depend on its name,
 * and a municipality's must not depend on its name when the subdomain matches. A violation with
 * only its id set must still render as text, with each unset field printed as the word null.
 */
package com.tortavo.mobileOfficer.app_data;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void equalMeterGroupsAndMunicipalitiesAreOneInAHashSet() {
        MeterGroupModel named = new MeterGroupModel();
        named.setGroupId(101);
        named.setGroupName("Broad Avenue");
        MeterGroupModel renamed = new MeterGroupModel();
        renamed.setGroupId(101);
        renamed.setGroupName("Broad Ave");
        MeterGroupModel unnamed = new MeterGroupModel();
        unnamed.setGroupId(101);
        // The three groups share id 101 but one has a different name and one has none, so the set
        // keeping one means neither equals nor hashCode may read the name.
        assertEquals(1, new HashSet<>(Arrays.asList(named, renamed, unnamed)).size());

        MunicipalityDataModel palisades = new MunicipalityDataModel();
        palisades.setSubDomain("palisades");
        palisades.setMunicipalityName("Palisades Park");
        MunicipalityDataModel renamedPalisades = new MunicipalityDataModel();
        renamedPalisades.setSubDomain("palisades");
        renamedPalisades.setMunicipalityName("Borough of Palisades Park");
        assertEquals(1, new HashSet<>(Arrays.asList(palisades, renamedPalisades)).size());
    }

    @Test
    public void aViolationWithoutTimeOrReasonStillPrints() {
        ViolationDataModel violation = new ViolationDataModel();
        violation.setViolationId("5001");

        assertEquals("A parking violation with ID = 5001 and NUMBER = null occurred at null for spot null because of the reason null",
                violation.toString());
    }
}
