// Stand-in for Minecraft's ClientConnection (class_2535): local or remote, with its address.
package net.minecraft;

public class class_2535 {
    private final boolean local;
    private final String address;

    public class_2535(boolean local, String address) {
        this.local = local;
        this.address = address;
    }

    public boolean method_10756() {
        return local;
    }

    public String method_52909(boolean hideIp) {
        return hideIp ? "<ip hidden>" : address;
    }
}
