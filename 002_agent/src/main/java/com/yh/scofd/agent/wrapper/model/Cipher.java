/*
 * Both passwords are fixed at construction; the one-argument form sets only the user password and
 * leaves the owner password null.
 */
package com.yh.scofd.agent.wrapper.model;

/**
 * 加密 / 解密口令
 */
public class Cipher {
    private final String userPassword;
    private final String ownerPassword;

    public Cipher(String password) {
        this(password, null);
    }

    public Cipher(String userPassword, String ownerPassword) {
        this.userPassword = userPassword;
        this.ownerPassword = ownerPassword;
    }
}
