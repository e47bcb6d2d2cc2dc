package android.databinding;

// Stand-in for the mapper the data-binding compiler generates for the app module: it merges the app's own mapper.
class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.server.auditor.ssh.client.DataBinderMapperImpl());
    }
}
