// Stands in for the forked naming package's ContextWrapper: a naming context over another one that, once read-only,
// refuses every change (bind, rebind, unbind, rename, subcontexts, environment) and hands out subcontexts read-only.
package com.talvazo.enterprise.naming;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class ContextWrapper implements Context {

    private final Context context;

    private boolean readOnly;

    public ContextWrapper(Context context) {
        this.context = context;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private void checkWritable() throws NamingException {
        if (readOnly) {
            throw new OperationNotSupportedException("Context " + context.getNameInNamespace() + " is read only");
        }
    }

    private Object wrap(Object object) {
        if (readOnly && object instanceof Context) {
            ContextWrapper wrapper = new ContextWrapper((Context) object);
            wrapper.setReadOnly(true);
            return wrapper;
        }
        return object;
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        return wrap(context.lookup(name));
    }

    @Override
    public Object lookup(String name) throws NamingException {
        return wrap(context.lookup(name));
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        return wrap(context.lookupLink(name));
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        return wrap(context.lookupLink(name));
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        checkWritable();
        context.bind(name, obj);
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        checkWritable();
        context.bind(name, obj);
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        checkWritable();
        context.rebind(name, obj);
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        checkWritable();
        context.rebind(name, obj);
    }

    @Override
    public void unbind(Name name) throws NamingException {
        checkWritable();
        context.unbind(name);
    }

    @Override
    public void unbind(String name) throws NamingException {
        checkWritable();
        context.unbind(name);
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        checkWritable();
        context.rename(oldName, newName);
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        checkWritable();
        context.rename(oldName, newName);
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        return context.list(name);
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        return context.list(name);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        return context.listBindings(name);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        return context.listBindings(name);
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        checkWritable();
        context.destroySubcontext(name);
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        checkWritable();
        context.destroySubcontext(name);
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        checkWritable();
        return context.createSubcontext(name);
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        checkWritable();
        return context.createSubcontext(name);
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        return context.getNameParser(name);
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        return context.getNameParser(name);
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        return context.composeName(name, prefix);
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        return context.composeName(name, prefix);
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        checkWritable();
        return context.addToEnvironment(propName, propVal);
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        checkWritable();
        return context.removeFromEnvironment(propName);
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        return context.getEnvironment();
    }

    @Override
    public void close() throws NamingException {
        context.close();
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        return context.getNameInNamespace();
    }
}
