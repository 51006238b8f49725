/*
 * Checks that LibVersion reports the version the build passes in as the expected.api.version
 * system property, and that it falls back to DEV when the properties resource is missing or
 * unfiltered.
 */
package com.vmware.ph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LibVersionTest {

   @Test
   void reportsTheVersionOfTheMavenBuild() {
      assertEquals(System.getProperty("expected.api.version"), LibVersion.getFullVersion());
   }

   @Test
   void reportsDevWhenTheResourceIsMissingOrUnfiltered() {
      assertEquals("DEV", LibVersion.loadFullVersion("/missing-version.properties"));
      assertEquals("DEV", LibVersion.loadFullVersion("/unfiltered-version.properties"));
   }
}
