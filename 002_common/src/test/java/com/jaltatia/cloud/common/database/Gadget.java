/*
 * Entity used by this module's CommonDAOTest, mapped to common_dao_gadget with an id the test
 * assigns; wrapper fields let examples and projections leave values null, and the empty
 * constructor lets Hibernate create instances.
 */
package com.jaltatia.cloud.common.database;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "common_dao_gadget")
public class Gadget {
    @Id
    private Long id;
    private String name;
    private Integer weight;

    public Gadget() {
    }

    public Gadget(Long id, String name, Integer weight) {
        this.id = id;
        this.name = name;
        this.weight = weight;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }
}
