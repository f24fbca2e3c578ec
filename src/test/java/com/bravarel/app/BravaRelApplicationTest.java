package com.bravarel.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BravaRelApplicationTest {

	@Test
	public void startsWithImageLoaderReady() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof BravaRelApplication);
		assertTrue(BravaRelApplication.imageLoader.isInited());
		assertNotNull(BravaRelApplication.messagesSendWaiting);
	}
}
