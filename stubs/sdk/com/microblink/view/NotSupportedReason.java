// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Why scanning is not supported on a device. The stand-in never reports one (it refuses at the
// licence check instead), so no reason is defined.
package com.microblink.view;

public enum NotSupportedReason {
}
