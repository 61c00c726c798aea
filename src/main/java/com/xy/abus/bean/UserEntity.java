/*
 * The signed-in user's profile (id, phone, nickname, avatar), with userName choosing the name to
 * show.
 */
package com.xy.abus.bean;

public class UserEntity extends BaseEntity {
    private Integer id;
    private String phone;
    private String nickname;
    private String avatar;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * The nickname, or the phone number when there is none.
     */
    public String userName() {
        // A null or empty nickname gives the phone, which may itself be null; a nickname made only
        // of spaces is kept as it is.
        return nickname == null || nickname.length() == 0 ? phone : nickname;
    }
}
