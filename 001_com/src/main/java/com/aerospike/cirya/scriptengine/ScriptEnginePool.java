/*
 * Singleton commons-pool2 pool of Python script engines. Callers borrow an engine and return it,
 * so engines are reused across calls instead of being created each time. A private factory creates
 * each engine.
 */
package com.aerospike.cirya.scriptengine;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.python.core.Options;

@Singleton
public class ScriptEnginePool extends GenericObjectPool<ScriptEngine> {

    private static class ScriptEngineFactory extends BasePooledObjectFactory<ScriptEngine> {

        @Override
        public ScriptEngine create() {
            // Set before each engine is created, so the interpreter skips importing its site
            // module at startup. This is a static, process-wide setting.
            Options.importSite = false;            
            // javax.script looks the engine up by the name "python". ScriptEngineManager returns
            // null if no engine with that name is registered.
            return new ScriptEngineManager().getEngineByName("python");
        }

        @Override
        public PooledObject<ScriptEngine> wrap(ScriptEngine obj) {
            // Wraps the engine in the pool's default holder, which tracks borrow and idle state.
            return new DefaultPooledObject<ScriptEngine>(obj);
        }
    }

    @Inject
    public ScriptEnginePool(ScriptEngineFactory factory) {
        super(factory, getPoolConfig());
    }

    private static GenericObjectPoolConfig getPoolConfig() {
        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        config.setMinIdle(0);
        // Min idle 0 means no engines are created ahead of demand. At most 10 engines exist at
        // once, and any further borrowers wait under the pool's default blocking settings.
        config.setMaxTotal(10);		
        return config;
    }
}
