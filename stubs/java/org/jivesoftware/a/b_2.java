// Stand-in for the renamed smackx Form (org.jivesoftware.a.b_2): a(field, value) = setAnswer,
// c() = createAnswerForm.
package org.jivesoftware.a;

import java.util.List;

import org.jivesoftware.smackx.Form;

public class b_2 {

    private final Form form;

    public b_2(Form form) {
        this.form = form;
    }

    /** The Smack form (glue for the other stand-ins). */
    public final Form unwrap() {
        return form;
    }

    public void a(String variable, String value) {
        form.setAnswer(variable, value);
    }

    public void a(String variable, boolean value) {
        form.setAnswer(variable, value);
    }

    public void a(String variable, List<String> values) {
        form.setAnswer(variable, values);
    }

    /** createAnswerForm */
    public b_2 c() {
        return new b_2(form.createAnswerForm());
    }
}
