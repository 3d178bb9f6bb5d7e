/*
 * Holds one adviser's name, oblast, city and telephone as strings set once by the constructor;
 * nothing in the class changes them afterwards, and the getters return them as given.
 */
package tj.agroinform.adviser;

public class adviser {
    private String name;
    private String oblast;
    private String city;
    private String telephone;

    public adviser(String name, String oblast, String city, String telephone) {
        this.name = name;
        this.oblast = oblast;
        this.city = city;
        this.telephone = telephone;
    }

    public String getName() {
        return name;
    }

    public String getOblast() {
        return oblast;
    }

    public String getCity() {
        return city;
    }

    public String getTelephone() {
        return telephone;
    }
}
