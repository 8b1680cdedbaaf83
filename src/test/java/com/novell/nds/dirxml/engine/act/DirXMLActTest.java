package com.novell.nds.dirxml.engine.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class DirXMLActTest {

    @Test
    public void withoutValidCredentialDriverRunsInEvaluationFixedAtFirstCheck() {
        DirXMLAct.ActivationState first = DirXMLAct.checkDriverActivation(7001L, "vrtest", 1);
        DirXMLAct.ActivationState second = DirXMLAct.checkDriverActivation(7001L, "vrtest", 1);

        assertEquals(DirXMLAct.EVALUATION, first.getState());
        assertEquals(DirXMLAct.EVALUATION, second.getState());
        assertEquals(first.getExpiration(), second.getExpiration());
        assertTrue(first.getExpiration().after(new Date()));
        assertFalse(first.getExpiration().after(DirXMLAct.getMaxEvaluationExpiration()));

        DirXMLAct.ActivationState engine = DirXMLAct.checkEngineActivation();
        assertEquals(DirXMLAct.EVALUATION, engine.getState());
        assertEquals(engine.getExpiration(), DirXMLAct.checkEngineActivation().getExpiration());
    }
}
