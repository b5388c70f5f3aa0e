package org.zalvotix.libreencrypt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.cloudsignin.CloudAddresses
import org.zalvotix.libreencrypt.webdav.DavXml

class CloudRulesTest {
  @Test fun multistatusKeepsOnlyItemsWithAnOkPropstat() {
    val items = DavXml.parse("""<?xml version="1.0"?><d:multistatus xmlns:d="DAV:" xmlns:oc="http://owncloud.org/ns">
      <d:response><d:href>/dav/a/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype>
        <oc:id>7</oc:id></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>
      <d:response><d:href>/dav/a/f.txt</d:href><d:propstat><d:prop><d:getetag>"e1"</d:getetag>
        <d:getcontentlength>12</d:getcontentlength></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat>
        <d:propstat><d:prop><d:getcontentlength>99</d:getcontentlength></d:prop><d:status>HTTP/1.1 404 Not Found</d:status></d:propstat></d:response>
      <d:response><d:href>/dav/a/gone</d:href><d:propstat><d:prop/><d:status>HTTP/1.1 404 Not Found</d:status></d:propstat></d:response>
      </d:multistatus>""")
    assertEquals(listOf("/dav/a/", "/dav/a/f.txt"), items.map { it.href })
    assertTrue(items[0].isDir); assertEquals("7", items[0].ownCloudId)
    assertEquals(12L, items[1].size); assertEquals("\"e1\"", items[1].etag)
    assertTrue(runCatching { DavXml.parse("<!DOCTYPE x [<!ENTITY e \"x\">]><d:multistatus xmlns:d=\"DAV:\"/>") }.isFailure)
  }

  @Test fun addressesAndOrigins() {
    assertEquals(listOf("https://a.example", "https://vpn.example"), CloudAddresses.candidates(" https://a.example/ ", "https://vpn.example"))
    assertEquals("https://own.example/index.php/login/v2/flow/t",
      CloudAddresses.browserLoginUrl("https://a.example/index.php/login/v2/flow/t", "https://a.example/", "https://own.example"))
    assertEquals("https://other.example/x", CloudAddresses.browserLoginUrl("https://other.example/x", "https://a.example", "https://own.example"))
    assertEquals("https://a.example:443", CloudAddresses.origin("HTTPS://A.example/path"))
    assertEquals("http://a.example:8080", CloudAddresses.origin("http://u@a.example:8080/"))
    assertNull(CloudAddresses.origin("no scheme"))
    val signIn = org.zalvotix.libreencrypt.app.SignIn(okhttp3.OkHttpClient())
    assertEquals("https://cloud.example", signIn.tidy(" cloud.example "))
    assertEquals("http://127.0.0.1:8080", signIn.tidy("http://127.0.0.1:8080"))
    assertTrue(runCatching { signIn.tidy("http://a b") }.isFailure)
  }
}
