package com.melretia.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lelibrary.androidlelibrary.config.Commands;
import com.lelibrary.androidlelibrary.config.Utils;

import org.junit.Test;

public class FfmbAssociationTest extends AppTestBase {

    @Test
    public void coolerAndTagAreAssociated() {
        FactorySettings home = reachHome();
        Activity screen = startAssociation(home, R.id.rbFFMB, false, "CL-000001", "FFMB23001001");

        waitFor("the upload result", () -> "All Association data was uploaded successfully".equals(latestMessageDialogText()));
        assertNotNull(Utils.smartDeviceForDashboardActivity.getLastPayload(Commands.SET_DEEP_SLEEP));
        pressMessageDialogButton();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FactoryAssociationCoolerSN.class.getName(), next.getComponent().getClassName());
    }
}
