/*
 * Exposes S2SCoreEncoder under this package without adding any members.
 */
package com.yy.ent.clients.s2s.codec;

import com.yy.ent.client.s2s.model.S2SCoreEncoder;

public class S2SEncoder extends S2SCoreEncoder {

}
