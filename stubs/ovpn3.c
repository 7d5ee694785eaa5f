/*
 * Stand-in for libovpn3, the native half of the OpenVPN 3 client core, which OpenVPNService loads
 * with System.loadLibrary("ovpn3"). The core is not rebuilt here: its Java side is the stand-in in
 * stubs/net/openvpn/ovpn3, which needs nothing native, so this library is empty.
 */
