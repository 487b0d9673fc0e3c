/*
 * Spring bean that receives an IScalesComponent through setTest and hands it back from getTest;
 * start does nothing.
 */
package ru.vallera.springtest;

import ru.garveza.remote.IScalesComponent;

public class Client {
    private IScalesComponent test;

    public void start(){
    }

    public void setTest(IScalesComponent bean) {
        test = bean;
    }

    public IScalesComponent getTest() {
        return test;
    }

}
