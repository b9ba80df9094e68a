/*
 * Builds ShaderPrograms from raw resource text and caches them by program name, so callers that
 * ask for the same name share one linked program. On the first request for a name, it reads both
 * sources through the injected Android context, compiles each Shader, links them and stores the
 * result. The loader registers with the injector and with the OpenGL asset manager, and its
 * reloadOpenGLAssets recompiles and relinks every cached program.
 */
package com.ixdaria.mobilestorm.shaders;

import android.content.Context;

import com.ixdaria.android.util.RawResourceReader;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.util.OpenGLAssetLoader;
import com.ixdaria.mobilestorm.util.OpenGLAssetManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShaderProgramLoader implements OpenGLAssetLoader {

    private Map<String, ShaderProgram> shaderProgramsByName;
    private OpenGLAssetManager openGLAssetManager;
    private Context context;

    private static final Logger logger = LoggerFactory.getLogger("ShaderProgramLoader");

    public ShaderProgramLoader() {
        shaderProgramsByName = new HashMap<String, ShaderProgram>();

        // Register this loader with the injector so it can be injected elsewhere
        DependencyInjector.registerObject(this);
        // The context is injected by the name AndroidContext into the field context, and
        // loadShaderProgram reads resources through it.
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, OpenGLAssetManager.class);

        // Register with the OpenGL asset manager so the shader programs can be reloaded
        openGLAssetManager.registerAssetLoader(this);
    }

    public ShaderProgram loadShaderProgram(String programName, int vertexShaderResourceId, int fragmentShaderResourceId, String[] bindedAttributes) {
        // The cache is keyed on the name alone, so a later call with the same name returns the
        // cached program even if it passes different resource ids or attributes. A compile or link
        // exception leaves nothing cached, so the next call tries again.
        if (!shaderProgramsByName.containsKey(programName)) {
            String vertexShaderSource = RawResourceReader.readTextFileFromRawResource(context, vertexShaderResourceId);
            Shader vertexShader = new Shader(ShaderType.VertexShader, vertexShaderSource);
            vertexShader.compile();

            String fragmentShaderSource = RawResourceReader.readTextFileFromRawResource(context, fragmentShaderResourceId);
            Shader fragmentShader = new Shader(ShaderType.FragmentShader, fragmentShaderSource);
            fragmentShader.compile();

            ShaderProgram shaderProgram = new ShaderProgram(vertexShader, fragmentShader, bindedAttributes);
            shaderProgram.link();

            shaderProgramsByName.put(programName, shaderProgram);
        }

        return shaderProgramsByName.get(programName);
    }

    @Override
    public void reloadOpenGLAssets() {
        logger.trace("ShaderProgramLoader.reloadOpenGLAssets, re-loading ShaderPrograms: {}", shaderProgramsByName.size());
        Collection<ShaderProgram> programs = shaderProgramsByName.values();
        for (ShaderProgram p : programs) {
            p.reloadOpenGLAssets();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOpenGLAssetManager(OpenGLAssetManager openGLAssetManager) {
        this.openGLAssetManager = openGLAssetManager;
    }

}
