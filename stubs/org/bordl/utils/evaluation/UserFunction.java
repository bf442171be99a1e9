// Stand-in for the org.bordl library's UserFunction (not served by any registry): a small working
// replacement with only the members this project calls. The body is parsed once, on first use.
package org.bordl.utils.evaluation;

import java.util.HashMap;
import java.util.Map;

public class UserFunction {

    private final String name;
    private final String body;
    private final String[] argumentNames;
    private boolean notCreateOwnModel;
    private Map<String, UserFunction> userFunctions;
    private EvalUtils.Node tree;

    public UserFunction(String name, String body, String... argumentNames) {
        this.name = name;
        this.body = body;
        this.argumentNames = argumentNames.clone();
    }

    public String getName() {
        return name;
    }

    public String getArgumentName(int i) {
        return argumentNames[i];
    }

    public String raw() {
        return body;
    }

    public void setNotCreateOwnModel(boolean b) {
        notCreateOwnModel = b;
    }

    public void setUserFunctions(Map<String, UserFunction> functions) {
        userFunctions = functions;
    }

    /** Evaluates the body; the argument values are expected in the model already. */
    public Object get(Map<String, Object> model) {
        Map<String, Object> m = notCreateOwnModel ? model : new HashMap<String, Object>(model);
        return tree().eval(m, userFunctions);
    }

    int argumentCount() {
        return argumentNames.length;
    }

    EvalUtils.Node tree() {
        if (tree == null) {
            tree = EvalUtils.parse(body);
        }
        return tree;
    }

    @Override
    public UserFunction clone() {
        UserFunction copy = new UserFunction(name, body, argumentNames);
        copy.notCreateOwnModel = notCreateOwnModel;
        copy.userFunctions = userFunctions;
        copy.tree = tree;
        return copy;
    }

    @Override
    public String toString() {
        return name + "(" + String.join(",", argumentNames) + ")=" + body;
    }
}
