/*
 * JAXB model of an XML feed with a root element named feed that holds repeated entry elements.
 * Each entry may carry user, usernames, group, role and right children, which are bound directly
 * to public fields.
 */
package de.solnotor.bpc.core.auth.jaas.inubit.response;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * No accessor type is set here, so the default public-member access binds the annotated public
 * field.
 */
@XmlRootElement(name = "feed")
public class InubitFeed {

    @XmlElement(name = "entry")
    public List<Entry> entries;

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entry {
        /**
         * Element names default to the field names, so this field maps the entry's user child.
         */
        @XmlElement
        public User user;
        @XmlElement
        public Usernames usernames;
        @XmlElement
        public Group group;
        @XmlElement
        public Role role;
        @XmlElement
        public Right right;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class User {
        @XmlElement
        public String id;
        @XmlElement
        public String name;
        @XmlElement
        public String firstName;
        @XmlElement
        public String lastName;
        @XmlElement
        public String email;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Usernames {
        /**
         * The usernames list arrives as one string and is not split here.
         */
        @XmlElement
        public String list;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Group {
        @XmlElement
        public String name;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Role {
        @XmlElement
        public String name;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Right {
        @XmlElement
        public String name;
    }

}
