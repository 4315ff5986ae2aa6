package com.elnemex.models;

import java.util.List;

/**
 * A poll question, read with Gson from the poll's "questions" array, so the field names are the
 * JSON keys.
 */
public class Question {

    private int question_id;
    /** 0 = single or multiple choice, 1 = open answer. */
    private int type;
    private String description;
    private List<Answer> answers;
    /** 1 = an answer is required. */
    private int mandatory;
    private int max_answers;
    /** Total votes. */
    private int counter;
    /** 1 = results hidden. */
    private int hide;
    /** 0 = published. */
    private int disabled;

    public int getQuestion_id() {
        return question_id;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public int getMandatory() {
        return mandatory;
    }

    public int getMax_answers() {
        return max_answers;
    }

    public int getCounter() {
        return counter;
    }

    public int getHide() {
        return hide;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    public int getDisabled() {
        return disabled;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }
}
