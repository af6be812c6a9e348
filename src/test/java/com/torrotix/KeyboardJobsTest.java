package com.torrotix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {
	@Test
	public void cheonjiin() {
		KeyboardDriver k = new KeyboardDriver();
		k.type("ㄱㅣㆍ");
		assertEquals("가", k.text());
	}
}
