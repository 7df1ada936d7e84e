// Stand-in for the face algorithm library: present so that its class check passes.
package com.dtf.toyger.base.face;

public class FaceBlobManager {
}
