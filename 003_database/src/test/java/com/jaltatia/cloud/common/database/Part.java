/*
 * Entity for this module's CommonDAOTest, stored in database_dao_part with an assigned Long id;
 * the no-argument constructor lets Hibernate build instances when it loads rows.
 */
package com.jaltatia.cloud.common.database;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "database_dao_part")
public class Part {
    @Id
    private Long id;
    private String name;

    public Part() {
    }

    public Part(Long id, String name) {
        this.id = id;
        this.name = name;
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
}
