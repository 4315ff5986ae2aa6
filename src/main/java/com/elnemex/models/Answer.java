package com.elnemex.models;

/**
 * One choice of a poll question (Gson, from the question's "answers" array).
 */
public class Answer {

    private int answer_id;
    private String description;
    /** Votes for this answer. */
    private int counter;

    public int getAnswer_id() {
        return answer_id;
    }

    public String getDescription() {
        return description;
    }

    public int getCounter() {
        return counter;
    }
}
