/*
 * Makes a dnsjava Lookup query the DNS servers of the device's active network, each over TCP,
 * instead of its default resolver.
 */
package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

fun Lookup.prepare(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
    val servers = manager.getLinkProperties(manager.activeNetwork)?.dnsServers.orEmpty()
    // With no servers found, the Lookup keeps whatever resolver it already had.
    if (servers.isEmpty()) return
    setResolver(ExtendedResolver(servers.map { SimpleResolver(it).apply { setTCP(true) } }))
}
