/*
 * Immutable team value whose equality and hash code use only the id, so teams with the same id
 * match whatever their names; a team with a null id throws from equals and hashCode.
 */
package com.pridedor.team.api;

/**
 * A team of the "TempoTeam" rows: its id and name.
 */
public class Team {

    private final Long id;
    private final String name;

    public Team(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Team && id.equals(((Team) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
