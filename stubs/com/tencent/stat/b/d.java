// Stand-in for a Tencent MTA internal type (com.tencent.stat.b.d), not served: only named by a field of c.
package com.tencent.stat.b;

class d {
}
